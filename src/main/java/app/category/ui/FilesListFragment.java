/*
 * Fragment that browses the folders of one storage volume (phone, SD card or USB OTG, chosen by
 * surfingTag) and shows their files in a list or grid, with a breadcrumb path bar above it.
 * Navigation goes through navigateTo, which saves the scroll state of the folder being left, hands
 * the new path to the presenter and updates the path bar and root icon. The presenter later calls
 * showItems with the folder's files; showItems restores the saved scroll position and dismisses
 * the loading dialog. LoadingHandler shows that dialog 800 ms after dismissPopup unless
 * hideEmptyView cancels it first, so quick loads never show it. Selection, paste and copy/move
 * modes are tracked in interactiveMode and saved with the instance state.
 */
package app.category.ui;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.appcompat.widget.ListPopupWindow;
import androidx.lifecycle.Observer;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.EventKeys;
import app.LiveDataBus;
import app.base.BaseFragment;
import app.base.Presenter;
import app.base.ViewActions;
import app.browse.FileListPresenter;
import app.browse.FileListPresenter2;
import app.browse.FileListView;
import app.activity.ActivityStack;
import app.activity.StoragePaths;
import app.dialog.BaseDialog;
import app.dialog.LoadingDialog;
import app.fileops.ShareFilesTask;
import app.files.adapter.FileListAdapter2;
import app.files.adapter.ItemClickListener;
import app.files.adapter.PathAdapter;
import app.filemanager.util.CommonUtils;
import app.filemanager.util.MenuConstants;
import app.filemanager.util.PrefsHelper;
import app.filemanager.util.Logger;
import app.filemanager.util.DataHubReporter;
import ui.list.SpacingItemDecoration;
import cast.share.CastShareHelper;

import com.obdarel.filemanager.FileManagerApplication;
import com.obdarel.filemanager.adapter.layoutmanager.PromiseGridLayoutManager;
import com.obdarel.filemanager.adapter.layoutmanager.PromiseLayoutManager;
import com.obdarel.filemanager.model.ExplorerRecoder;
import com.obdarel.filemanager.model.FileInfo;
import com.obdarel.filemanager.ui.FilesActivity;
import com.obdarel.filemanager.ui.GlobalSearchActivity;
import com.obdarel.filemanager.ui.HomeActivity;
import com.tcl.tct.filemanager.R;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Stack;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The file list Fragment
 * 1.Display data from presenter
 */
public class FilesListFragment extends BaseFragment<FileListPresenter> implements FileListView, ItemClickListener, PathAdapter.PathListener, View.OnClickListener, FileListAdapter2.SelectionListener, ViewActions {

    /**
     * What value LoadingHandler matches to show the loading dialog; dismissPopup posts it and
     * hideEmptyView removes it.
     */
    private static final int MSG_SHOW_LOADING = 1;

    public RecyclerView filesList;
    public RecyclerView pathList;
    public ImageView rootIcon;

    public FileListAdapter2 fileAdapter;
    public PathAdapter pathAdapter;
    //-100 phone storage, -101 SD card, -102 USB OTG.
    public int surfingTag;
    /**
     * Bundle from onActivityCreated. onFirstResume reads path, tag and mode from it, and showItems
     * sets it back to null once the saved selection has been applied, so restore happens once.
     */
    public Bundle savedState;
    public SpacingItemDecoration itemDecoration;
    public GridLayoutManager gridLayoutManager;
    public CastShareHelper sourceManager;

    /**
     * Compared with 2 in isAlive; in that state an ACTION_CANCEL is sent to the list after going
     * back or leaving selection.
     */
    public int touchState = 0;

    /**
     * Scroll recorders of the folders on the way down, newest on top. showEmptyView pushes to it
     * and restoreScrollPosition pops down to the entry for the path being shown.
     */
    public Stack<ExplorerRecoder> recorderStack = new Stack<>();

    //Interaction mode: 7 browsing, 1 selecting, 2 copy, 3 move, 4 and 5 other paste modes.
    public int interactiveMode = 7;

    //Boolean flag that identify whether or not should report load complete status.
    public boolean reportLoadStatus = false;

    //Instance of outer handler
    public LoadingHandler handler = new LoadingHandler(this);

    @Override
    public void showTitle(String targetPath) {
        // Any pending loading dialog is cancelled before scrolling to the file.
        hideEmptyView();
        RecyclerView.LayoutManager lm = filesList.getLayoutManager();
        if (null != lm) {
            LinearLayoutManager llm = (LinearLayoutManager) lm;
            // Only the scroll position changes; indexOfFile picks the adapter row, and the offset
            // of 0 puts that row at the top edge.
            llm.scrollToPositionWithOffset(fileAdapter.indexOfFile(targetPath), 0);
        }
    }

    /**
     * Records the current scroll state if the current path is not on the stack yet.
     */
    @Override
    public void showEmptyView() {
        if (recorderStack == null || pathAdapter == null) {
            return;
        }
        // Stack.search compares by equals and returns -1 when no element matches. The current
        // scroll state is pushed only when no recorder of the full path is on the stack and the
        // full path is not empty.
        int index = recorderStack.search(new ExplorerRecoder(pathAdapter.getFullPath(), 0, 0));
        String currentPath = pathAdapter.getFullPath();
        if (index == -1 && !TextUtils.isEmpty(currentPath)) {
            recorderStack.push(getCurrentRecorder());
        }
    }

    /**
     * Copies four intent extras into the arguments. The tag defaults to -100 (phone storage) and
     * the load report flag to false; onFirstResume and showItems read them back.
     */
    public static FilesListFragment newInstance(Intent intent) {
        FilesListFragment fragment = new FilesListFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("SURFINGTAG", intent.getIntExtra("SURFINGTAG", -100));
        bundle.putString("SURFINGPATH", intent.getStringExtra("SURFINGPATH"));
        bundle.putBoolean("report_load_status", intent.getBooleanExtra("report_load_status", false));
        bundle.putString("PERFORMLONGCLICK", intent.getStringExtra("PERFORMLONGCLICK"));
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * One item clicks on the list
     */
    @Override
    public void onItemClick(int root, int position) {
        // Directories open inside this fragment, and the loading dialog is scheduled first. Files
        // go to the presenter, but a tap that CommonUtils.isRapidRepeat flags is ignored so a
        // double tap does not open the file twice.
        FileInfo fileInfo = fileAdapter.getFile(position);
        if (fileInfo.isDirectory) {
            dismissPopup();
            navigateTo(pathAdapter.getBasePath(), fileInfo.filePath);
        } else {
            if (!CommonUtils.isRapidRepeat()) {
                getPresenter().openFile(fileInfo);
            }
        }
    }

    /**
     * Handles back. In browsing mode it goes up one folder and returns true; at the storage root
     * it returns super.isAlive(). In any other mode it leaves selection and returns true.
     */
    @Override
    public boolean isAlive() {
        if (interactiveMode == 7) {
            String basePath = pathAdapter.getBasePath();
            if (basePath == null) {
                return false;
            }
            String fullPath = pathAdapter.getFullPath();
            //At the storage root, fall back to the default handling.
            if (basePath.equals(fullPath)) {
                return super.isAlive();
            }

            //Go to the parent directory
            if (fullPath.endsWith("/")) {
                // The trailing slash is removed first so lastIndexOf finds the parent separator,
                // e.g. "/root/a/b/" becomes "/root/a/b", and the parent is "/root/a".
                fullPath = fullPath.substring(0, fullPath.length() - 1);
            }
            String newPath = fullPath.substring(0, fullPath.lastIndexOf("/"));
            navigateTo(pathAdapter.getBasePath(), newPath);
            dismissPopup();
            // Sends a synthetic ACTION_CANCEL to the list when touchState is 2, after going up a
            // folder.
            if (filesList != null && touchState == 2) {
                MotionEvent cancelEvent = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(),
                        MotionEvent.ACTION_CANCEL, 0, 0, 0);
                filesList.dispatchTouchEvent(cancelEvent);
            }
            return true;
        } else {
            // Leaves selection or paste mode and refreshes the root icon and title, without
            // changing the current folder.
            fileAdapter.exitSelectionMode();
            hideProgress();

            if (filesList != null && touchState == 2) {
                MotionEvent cancelEvent = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(),
                        MotionEvent.ACTION_CANCEL, 0, 0, 0);
                filesList.dispatchTouchEvent(cancelEvent);
            }
            return true;
        }
    }

    /**
     * Cancels a pending loading dialog.
     */
    @Override
    public void hideEmptyView() {
        // removeCallbacksAndMessages(null) drops every pending message, including a scheduled
        // MSG_SHOW_LOADING. A loading dialog that has not appeared yet never shows; one already
        // shown stays until showFooter dismisses it.
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * Toggles select all: when every item is already selected it clears the selection, otherwise
     * it selects everything.
     */
    @Override
    public void onRefresh() {
        if (fileAdapter != null) {
            if (fileAdapter.isAllSelected()) {
                fileAdapter.deselectAll();
            } else {
                fileAdapter.selectAll();
            }
        }
    }

    /**
     * The toolbar gets the mode, the selected count (0 when the map is null) and the flags.
     * interactiveMode is updated only while attached to an activity.
     */
    @Override
    public void onSelectionChanged(int mode, ConcurrentHashMap<String, FileInfo> selectedList, boolean changed, boolean empty) {
        if (getActivity() != null) {
            ((FilesActivity) getActivity()).updateToolbar(mode, selectedList == null ? 0 : selectedList.size(), changed, empty);
            interactiveMode = mode;
        }
    }

    /**
     * Binds views and builds the adapter. The list starts GONE and becomes visible in showItems
     * once the first file list arrives.
     */
    @Override
    public void initView(View view, Bundle savedInstanceState) {
        filesList = view.findViewById(R.id.files_list_rv);
        pathList = view.findViewById(R.id.rv_files_path);
        rootIcon = view.findViewById(R.id.path_iv_root);
        view.findViewById(R.id.path_iv_home).setOnClickListener(this);

        // The path bar scrolls horizontally, one entry per folder level.
        pathList.setLayoutManager(new PromiseLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
        pathList.setHasFixedSize(true);

        //set grid and list mode
        refreshLayoutManager();
        filesList.setHasFixedSize(true);
        fileAdapter = new FileListAdapter2(context, this, this);
        // When items are sent from the selection, CastShareHelper decides the route. If it can
        // send files, the drag is prepared and started from the view. Otherwise, when remote
        // touching is reported, a ShareFilesTask carries the files with the helper as its
        // callback. If sourceManager is null (its setup in onCreate failed) nothing is sent.
        fileAdapter.setSendListener(new app.files.adapter.SelectionListener() {
            @Override
            public void onItemsSelected(View view, List<FileInfo> fileInfoList) {
                try {
                    if (sourceManager != null) {
                        if (sourceManager.canSendFile()) {
                            sourceManager.prepareDragFiles(0);
                            CommonUtils.startFileDrag(view, fileInfoList);
                        } else if (sourceManager.isRemoteTouching()) {
                            Logger.errorWithTag("Tablet&Phone", "isRemoteTouching -->true");
                            ShareFilesTask task = new ShareFilesTask(getAppContext(FilesListFragment.this));
                            task.setFiles(fileInfoList);
                            task.setCallback(sourceManager);
                            task.host(getHostContext(FilesListFragment.this));
                            task.priority(Integer.MAX_VALUE);
                            task.execute();
                        }
                    }
                } catch (RemoteException e) {
                    Logger.error("isRemoteTouching error " + e.getMessage());
                } catch (RuntimeException e) {
                    Logger.error("RuntimeException error " + e.getMessage());
                }
            }
        });

        filesList.setAdapter(fileAdapter);
        // With no item animator, notifyDataSetChanged and switching between grid and list redraw
        // right away, without change animations.
        filesList.setItemAnimator(null);
        filesList.setVisibility(View.GONE);

        rootIcon.setOnClickListener(this);
    }

    /**
     * Static accessors used by anonymous classes and LoadingHandler to reach this fragment's
     * fields and presenter through an explicit reference.
     */
    public static CastShareHelper getSourceManager(FilesListFragment filesListFragment) {
        return filesListFragment.sourceManager;
    }

    public static Context getAppContext(FilesListFragment filesListFragment) {
        return filesListFragment.context;
    }

    public static Context getHostContext(FilesListFragment filesListFragment) {
        return filesListFragment.context;
    }

    public static Presenter getPresenterOfHost(FilesListFragment filesListFragment) {
        return filesListFragment.getPresenter();
    }

    public static Presenter getHostPresenter(FilesListFragment filesListFragment) {
        return filesListFragment.getPresenter();
    }

    public static FileListAdapter2 getFileAdapter(FilesListFragment filesListFragment) {
        return filesListFragment.fileAdapter;
    }

    public static GridLayoutManager getGridManager(FilesListFragment filesListFragment) {
        return filesListFragment.gridLayoutManager;
    }

    /**
     * Runs on first resume. Values from the arguments are set first, and values in the saved state
     * then override them. After that the path adapter is created, the storage paths are refreshed
     * if the root is unknown, and the fragment navigates.
     */
    @Override
    public void onFirstResume() {
        if (getArguments() == null) {
            surfingTag = -100;
        } else {
            //Receive sd board, usb otg or phone.
            surfingTag = getArguments().getInt("SURFINGTAG", -100);
            reportLoadStatus = getArguments().getBoolean("report_load_status", false);
        }
        String surfingPath = getArguments().getString("SURFINGPATH");

        //load view state from saved bundle instance
        if (savedState != null) {
            // A restored instance goes back to its saved tag, folder and mode; mode 1 re-enters
            // selection on the adapter before any files are shown.
            surfingTag = savedState.getInt("savedBundleSurfingTag", -100);
            surfingPath = savedState.getString("savedBundleCurrentPath");
            interactiveMode = savedState.getInt("savedBundleIntercativeMode");
            if (interactiveMode == 1) {
                fileAdapter.enterSelectionMode();
            }
        }
        pathAdapter = new PathAdapter(this);
        pathList.setAdapter(pathAdapter);

        //Determine whether current root path should reset.
        if (TextUtils.isEmpty(getCurrentRootPath())) {
            // When no root path is known for the current tag, StoragePaths is refreshed so the
            // next getCurrentRootPath call can return one.
            StoragePaths.getInstance().refresh();
        }

        //Navigate to path.
        String navigatePath = TextUtils.isEmpty(surfingPath) ? getCurrentRootPath() : surfingPath;
        navigateTo(getCurrentRootPath(), navigatePath);

        //Show loading dialog after a delay.
        dismissPopup();
    }

    /**
     * Create presenter
     */
    @NonNull
    @Override
    public FileListPresenter createPresenter() {
        return new FileListPresenter2();
    }

    /**
     * Dismiss popup window
     */
    public void dismissPopupWindow() {
        if (getPresenter() != null) {
            ListPopupWindow listPopupWindow = getPresenter().getPopupWindow();
            if (listPopupWindow != null) {
                listPopupWindow.dismiss();
            }
        }
    }

    /**
     * Return an explorer recoder who recorded the current files state.
     */
    public ExplorerRecoder getCurrentRecorder() {
        // Takes the first visible row and its view's top edge in pixels (0 if the view is not laid
        // out) so restoreScrollPosition can bring back the exact offset. The cast works for both
        // managers, because GridLayoutManager extends LinearLayoutManager.
        LinearLayoutManager linearLayoutManager = (LinearLayoutManager) filesList.getLayoutManager();
        int currentVisiblePosition = linearLayoutManager.findFirstVisibleItemPosition();
        View currentItemView = linearLayoutManager.findViewByPosition(currentVisiblePosition);
        int top = currentItemView != null ? currentItemView.getTop() : 0;
        return new ExplorerRecoder(pathAdapter.getFullPath(), currentVisiblePosition, top);
    }

    /**
     * Return the root path of the current storage.
     */
    public String getCurrentRootPath() {
        // -102 gives the OTG path and -101 the SD path. Every other value, including -100, gives
        // the phone path.
        if (surfingTag == -102) {
            return StoragePaths.getInstance().getOtgPath();
        }
        if (surfingTag == -101) {
            return StoragePaths.getInstance().getSdPath();
        }
        return StoragePaths.getInstance().getPhonePath();
    }

    /**
     * Switches to list layout by storing false under the grid preference and rebuilding the layout
     * manager. The adapter is notified only when it already has files.
     */
    @Override
    public void showProgress() {
        PrefsHelper.getInstance().putValue("file_item_show_type_grid", false);
        refreshLayoutManager();
        if (fileAdapter.getFileList() != null && fileAdapter.getFileList().size() > 0) {
            fileAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void hideProgress() {
        // The root icon is fully opaque while the path bar is at the storage root and half
        // transparent in any subfolder. The icon and its description follow surfingTag, and the
        // activity path text is refreshed.
        if (pathAdapter != null && getCurrentRootPath() != null && getCurrentRootPath().equals(pathAdapter.getFullPath())) {
            rootIcon.setAlpha(1F);
        } else {
            rootIcon.setAlpha(0.5F);
        }
        if (surfingTag == -102) {
            rootIcon.setImageResource(R.drawable.ic_pathbar_otg);
            rootIcon.setContentDescription(context.getResources().getString(R.string.usbotg_n));
        } else if (surfingTag == -101) {
            rootIcon.setImageResource(R.drawable.ic_pathbar_sd);
            rootIcon.setContentDescription(context.getResources().getString(R.string.sd_card));
        } else if (surfingTag == -100) {
            rootIcon.setImageResource(R.drawable.ic_pathbar_phone);
            rootIcon.setContentDescription(context.getResources().getString(R.string.draw_left_phone_storage_n));
        }
        if (getActivity() != null) {
            ((FilesActivity) getActivity()).setPathText(getRootTitle());
        }
    }

    /**
     * Show cut and copy files when user choose all files operation.
     **/
    public void handlePaste(String targetPath, List<FileInfo> list, int mode, boolean hasName) {
        refreshLayoutManager();
        boolean isMove = false;
        surfingTag = -100;
        if (StoragePaths.getInstance().isSdPath(targetPath)) {
            surfingTag = -101;
            isMove = true;
        } else if (StoragePaths.getInstance().isOtgPath(targetPath)) {
            surfingTag = -102;
            isMove = true;
        }
        if (getActivity() != null) {
            ((FilesActivity) getActivity()).setPendingTitle(getRootTitle());
            ((FilesActivity) getActivity()).restoreTitle();
        }
        // The base path must be updated before navigateTo, which reads it back from the path
        // adapter.
        pathAdapter.setBasePath(getCurrentRootPath());
        navigateTo(pathAdapter.getBasePath(), targetPath);
        fileAdapter.setSearchResults(list);
        switch (mode) {
            // Modes 4 and 5 go to updateFiles and showFiles, 3 pastes a move and 2 a copy; both
            // report the action and pass move=true or false as the third argument. Other modes
            // only navigate and set the list.
            case 4:
                ((FileListPresenter) getPresenter()).updateFiles(targetPath, list);
                break;
            case 5:
                ((FileListPresenter) getPresenter()).showFiles(targetPath, list);
                break;
            case 3:
                DataHubReporter.getInstance(getActivity()).recordFrequency(1, "FM_Move_Paste");
                ((FileListPresenter) getPresenter()).showFilesWithMode(targetPath, list, true, hasName, isMove);

                //Kepp screen on.
                if (isMove && getActivity() != null && !CommonUtils.isMediatekPlatform()) {
                    Logger.error("not mtk,kepp screen on");
                    ((FilesActivity) getActivity()).keepScreenOn();
                }
                break;
            case 2:
                DataHubReporter.getInstance(getActivity()).recordFrequency(1, "FM_Copy_Paste");
                ((FileListPresenter) getPresenter()).showFilesWithMode(targetPath, list, false, hasName, isMove);

                //Kepp screen on.
                if (isMove && getActivity() != null && !CommonUtils.isMediatekPlatform()) {
                    Logger.error("not mtk,kepp screen on");
                    ((FilesActivity) getActivity()).keepScreenOn();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Stores type as the interaction mode. For 2 to 5 the activity gets the current selection for
     * the copy/move screen before exitSelectionMode runs, so the list is read while still
     * selected.
     */
    @Override
    public void setSortType(int type) {
        if (getActivity() != null) {
            interactiveMode = type;
            if (type == 2 || type == 3 || type == 4 || type == 5) {
                ((FilesActivity) getActivity()).showCopyMoveFiles(type, fileAdapter.getSelectedList());
                ((FilesActivity) getActivity()).setPendingTitle(getRootTitle());
                fileAdapter.exitSelectionMode();
            }
        }
    }

    /**
     * Stack.search counts from the top starting at 1, so popping that many times ends on the
     * matching recorder. For example, with [A, B, C] and C on top, searching A gives 3, and three
     * pops leave pop = A and remove everything above it. The scroll is applied only when the saved
     * row is still inside the new item count.
     */
    public void restoreScrollPosition() {
        int position = recorderStack.search(new ExplorerRecoder(pathAdapter.getFullPath(), 0, 0));
        if (position != -1) {
            ExplorerRecoder pop = null;
            for (int i = 0; i < position; i++) {
                try {
                    pop = recorderStack.pop();
                } catch (Exception e) {
                    Logger.error("FileNextTask.scrollToPosition Error: " + e.getMessage());
                }
            }
            if (pop != null) {
                if (pop.firstVisibleItemPosition <= filesList.getAdapter().getItemCount() - 1) {
                    LinearLayoutManager linearLayoutManager = ((LinearLayoutManager) filesList.getLayoutManager());
                    linearLayoutManager.scrollToPositionWithOffset(pop.firstVisibleItemPosition, pop.offset);
                }
            }
        }
    }

    /**
     * Navigate to path. And display all files in current path.
     *
     * @param basePath base path
     * @param fullPath target path
     */
    public void navigateTo(String basePath, String fullPath) {
        showEmptyView();
        getPresenter().setCurrentPath(fullPath);
        pathAdapter.setPaths(basePath, fullPath);
        hideProgress();
    }

    /**
     * Counterpart of showProgress: stores true under the grid preference and rebuilds the grid
     * layout.
     */
    @Override
    public void refreshView() {
        PrefsHelper.getInstance().putValue("file_item_show_type_grid", true);
        refreshLayoutManager();
        if (fileAdapter.getFileList() != null && fileAdapter.getFileList().size() > 0) {
            fileAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Opens GlobalSearchActivity over this screen with a fade-in and the initial transparency
     * extra.
     */
    @Override
    public void onDismiss() {
        if (getActivity() != null) {
            Intent intent = new Intent(getActivity(), GlobalSearchActivity.class);
            intent.putExtra("bundle_initial_transparency", true);
            startActivity(intent);
            getActivity().overridePendingTransition(R.anim.fade_in, 0);
        }
    }

    /// Show the popup menu
    @Override
    public void onItemClick(View view) {
        getPresenter().showPopupMenu(view);
    }

    /**
     * Receives a loaded folder. It shows the list, applies mode and multi-window state to the
     * adapter, sets the files and restores scroll. It then re-applies a saved selection once,
     * fires the load report once, and performs a pending long click once. Last, it dismisses the
     * loading dialog and cancels any that are still pending.
     */
    @Override
    @RequiresApi(api = Build.VERSION_CODES.N)
    public void showItems(List<FileInfo> fileList) {
        filesList.setVisibility(View.VISIBLE);
        fileAdapter.setMode(interactiveMode);
        if (getActivity() != null) {
            fileAdapter.setEmptyViewEnabled(getActivity().isInMultiWindowMode());
        }
        fileAdapter.setFiles(fileList);
        // This runs after setFiles, so the item count checked when restoring the scroll
        // position is that of the new list.
        restoreScrollPosition();

        //Restore adapter selected files state
        if (savedState != null) {
            // Files selected before recreation are selected again, and savedState is then set to
            // null so later loads do not select them again.
            ArrayList<FileInfo> parcelableArrayList = savedState.getParcelableArrayList("savedSelectedFiles");
            if (parcelableArrayList != null && parcelableArrayList.size() > 0) {
                fileAdapter.selectFiles(parcelableArrayList);
            }
            savedState = null;
        }

        //if report load complete status is enabled, report it one time.
        if (reportLoadStatus) {
            // Posts true on the LOAD_REPORT bus once; the flag is cleared so later folder loads
            // stay silent.
            LiveDataBus.get(EventKeys.LOAD_REPORT, Boolean.class).setValue(true);
            reportLoadStatus = false;
        }

        //if we need long click one item.
        if (getArguments().getString("PERFORMLONGCLICK") != null) {
            FileInfo fileInfo = FileInfo.obtain(new File(getArguments().getString("PERFORMLONGCLICK")));
            fileAdapter.startSelection(fileInfo);
            showTitle(fileInfo.fileName);
            this.setArguments(new Bundle());
        }

        //Dismiss loading dialog.
        showFooter();
        hideEmptyView();
    }

    /**
     * Leaves selection mode and refreshes the root icon and activity title.
     */
    @Override
    public void onLoad() {
        fileAdapter.exitSelectionMode();
        hideProgress();
    }

    /**
     * Reports a delete click, then passes control to the presenter's onBackPressed.
     */
    @Override
    public void onSelect() {
        //When we deleting an item, we will report current status of platform.
        DataHubReporter.getInstance(FileManagerApplication.getInstance()).recordFrequency(1, "FM_Click_Delete");
        getPresenter().onBackPressed();
    }

    /**
     * Show the loading dialog after a short delay.
     */
    @Override
    public void dismissPopup() {
        hideEmptyView();
        handler.sendEmptyMessageDelayed(MSG_SHOW_LOADING, 800);
    }

    /**
     * Dismiss the loading dialog.
     */
    @Override
    public void showFooter() {
        // Dismisses by the "tag_loading" tag, the same tag LoadingHandler uses, when a fragment
        // manager is available.
        if (getFragmentManager() != null) {
            BaseDialog.dismissByTag(getFragmentManager(), "tag_loading");
        }
    }

    /**
     * Keeps the bundle for onFirstResume and showItems. On restore, the presenter's selection is
     * cleared, because showItems re-applies the saved one.
     */
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        this.savedState = savedInstanceState;
        if (savedInstanceState != null) {
            getPresenter().clearSelection();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Home: if no HomeActivity is already on the stack to return to, one is started
            // without animation. The activity is then finished toward home either way.
            case R.id.path_iv_home:
                //recoder data.
                DataHubReporter.getInstance(context).recordFrequency(1, "FM_Back_Root");
                if (getActivity() != null) {
                    if (!ActivityStack.getInstance().finishActivitiesContaining(HomeActivity.class.getSimpleName())) {
                        startActivity(new Intent(getActivity(), HomeActivity.class));
                        getActivity().overridePendingTransition(0, 0);
                    }
                    ((FilesActivity) getActivity()).finishToHome();
                }
                break;
            // Root icon: returns to the current storage root and leaves selection mode if it was
            // active.
            case R.id.path_iv_root:
                //recoder data.
                DataHubReporter.getInstance(context).recordFrequency(1, "FM_Back_PHONE_ROOT");
                //navigate to storage root directory
                navigateTo(getCurrentRootPath(), getCurrentRootPath());
                if (interactiveMode == 1) {
                    fileAdapter.exitSelectionMode();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The layout manager is rebuilt so column counts and margins match the new orientation or
        // size.
        refreshLayoutManager();
    }

    /**
     * Starts the presenter, sets tablet grid columns (4 in portrait, 6 in landscape), and listens
     * for storage events tied to this fragment's lifecycle. An event of 5 while browsing OTG
     * closes the activity. An event of 2 while browsing SD brings HomeActivity to the front with
     * CLEAR_TOP and SINGLE_TOP.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getPresenter().start();
        if (CommonUtils.isTabletChannel(context)) {
            if (CommonUtils.isPortrait(context)) {
                MenuConstants.slideshowColumns = 4;
            } else {
                MenuConstants.slideshowColumns = 6;
            }
        }
        LiveDataBus.get(EventKeys.STORAGE_EVENT, Integer.class).observe(this, new Observer<Integer>() {
            @Override
            public void onChanged(Integer tag) {
                if (tag == 5 && surfingTag == -102) {
                    if (getActivity() != null) {
                        getActivity().finish();
                    }
                }
                if (tag == 2 && surfingTag == -101) {
                    Intent intent = new Intent(getContext(), HomeActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(intent);
                }

            }
        });

        try {
            // If construction throws, sourceManager stays null; every user checks for null before
            // calling it.
            sourceManager = new CastShareHelper(context);
        } catch (Exception e) {
            Logger.errorWithTag("CategoryFilesFragment", "SourceInteractionManager init error: " + e.getMessage());
        }
    }

    @Override
    public void onDestroy() {
        // Pending loading messages are removed so the handler does not show a dialog after
        // destruction. The share helper is released and any error is logged.
        super.onDestroy();
        hideEmptyView();
        if (sourceManager != null) {
            try {
                sourceManager.onDestroy();
            } catch (Exception e) {
                Logger.errorWithTag("FileListFragment", "SourceInteractionManager onDestroy error: " + e.getMessage());
            }
        }
    }

    @Override
    public void onMultiWindowModeChanged(boolean isInMultiWindowMode) {
        super.onMultiWindowModeChanged(isInMultiWindowMode);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Asks the presenter to refresh the list on pause, except on MediaTek platforms.
        if (!CommonUtils.isMediatekPlatform()) {
            getPresenter().refreshList();
        }
    }

    /**
     * The keys here match those read in onFirstResume and showItems. The path is saved only once
     * the path adapter exists, and the selection only once the file adapter exists.
     */
    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        if (pathAdapter != null) {
            outState.putString("savedBundleCurrentPath", pathAdapter.getFullPath());
        }
        outState.putInt("savedBundleSurfingTag", surfingTag);
        outState.putInt("savedBundleIntercativeMode", interactiveMode);
        if (fileAdapter != null) {
            outState.putParcelableArrayList("savedSelectedFiles", fileAdapter.getSelectedList());
        }

        super.onSaveInstanceState(outState);
    }

    @Override
    public int getLayoutId() {
        return R.layout.fragment_files_list;
    }

    /**
     * Tapping a crumb in the path bar schedules the loading dialog, navigates to that crumb, and
     * leaves selection mode if it was on.
     */
    @Override
    public void onPathSelected(String root, String fullPath) {
        dismissPopup();
        navigateTo(root, fullPath);
        if (interactiveMode == 1) {
            fileAdapter.exitSelectionMode();
        }
    }

    /**
     * Returns the first visible row, or 0 when no layout manager is set. setSelectedCount takes
     * such a row back and scrolls to it.
     */
    @Override
    public int getSelectedCount() {
        RecyclerView.LayoutManager lm = filesList.getLayoutManager();
        if (null == lm) {
            return 0;
        } else {
            return ((LinearLayoutManager) lm).findFirstVisibleItemPosition();
        }
    }

    /**
     * The title follows surfingTag: OTG, SD card or phone storage, and an empty string for any
     * other tag.
     */
    public String getRootTitle() {
        return surfingTag == -102 ? getResources().getString(R.string.usbotg_n) :
                surfingTag == -101 ? getResources().getString(R.string.sd_card) :
                        surfingTag == -100 ? getResources().getString(R.string.draw_left_phone_storage_n) : "";
    }


    /**
    * Applies the grid or list layout according to the saved preference.
    */
    public void refreshLayoutManager() {
        //set grid and list mode
        if (getActivity() != null) {
            // Layout constants are recalculated for multi-window mode before they are read below.
            CommonUtils.applyLayoutConstants(context, getActivity().isInMultiWindowMode());
        }
        boolean booleanValue = (Boolean) PrefsHelper.getInstance().getValue("file_item_show_type_grid", false);
        // Grid branch: side margins come from MenuConstants.wideColumns, the column count from
        // slideshowColumns, and item spacing from narrowColumns.
        if (booleanValue) {
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) filesList.getLayoutParams();
            if (params != null) {
                params.setMarginStart(CommonUtils.dpToPx(context, MenuConstants.wideColumns));
                params.setMarginEnd(CommonUtils.dpToPx(context, MenuConstants.wideColumns));
                filesList.setLayoutParams(params);
            }
            gridLayoutManager = new PromiseGridLayoutManager(getActivity(), MenuConstants.slideshowColumns);
            // Rows whose view type is -1 take the whole row and all others take one column. With 4
            // columns, a -1 row spans 4 and each file takes 1.
            gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    //Title items span the whole row.
                    if (getFileAdapter(FilesListFragment.this).getItemViewType(position) == -1) {
                        return getGridManager(FilesListFragment.this).getSpanCount();
                    }
                    return 1;
                }
            });
            gridLayoutManager.requestLayout();
            filesList.setLayoutManager(gridLayoutManager);
            // The previous decoration is removed before a new one is added; otherwise spacing
            // would add up each time the layout is rebuilt.
            if (itemDecoration != null) {
                filesList.removeItemDecoration(itemDecoration);
            }
            itemDecoration = new SpacingItemDecoration(CommonUtils.dpToPx(context, MenuConstants.narrowColumns));
            filesList.addItemDecoration(itemDecoration);
        } else {
            // List branch: the grid spacing decoration is removed and both side margins are set to
            // zero.
            if (itemDecoration != null) {
                filesList.removeItemDecoration(itemDecoration);
                itemDecoration = null;
            }
            filesList.setLayoutManager(new PromiseLayoutManager(getContext()));
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) filesList.getLayoutParams();
            if (params != null) {
                params.setMarginStart(CommonUtils.dpToPx(context, 0f));
                params.setMarginEnd(CommonUtils.dpToPx(context, 0f));
                filesList.setLayoutParams(params);
            }
        }
    }

    @Override
    public FileListAdapter2 getAdapter() {
        return fileAdapter;
    }

    /**
     * Passes the request to leave selection mode to the presenter.
     */
    @Override
    public void onClear() {
        getPresenter().exitSelectionMode();
    }

    /**
     * Cancels any pending loading dialog, then puts the given row at the top of the list.
     */
    @Override
    public void setSelectedCount(int currentVisible) {
        hideEmptyView();
        RecyclerView.LayoutManager lm = filesList.getLayoutManager();
        if (null != lm) {
            LinearLayoutManager llm = (LinearLayoutManager) lm;
            llm.scrollToPositionWithOffset(currentVisible, 0);
        }
    }

    /**
     * Shows the loading dialog for delayed MSG_SHOW_LOADING messages. Because it holds the
     * fragment only through a WeakReference, a queued message does not keep the fragment
     * reachable, and a message that arrives after the fragment is collected is dropped.
     */
    public static class LoadingHandler extends Handler {
        public WeakReference<FilesListFragment> fragmentRef;

        public LoadingHandler(FilesListFragment filesListFragment) {
            fragmentRef = new WeakReference<>(filesListFragment);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (fragmentRef.get() == null) {
                return;
            }
            final FilesListFragment reference = fragmentRef.get();
            switch (msg.what) {
                case MSG_SHOW_LOADING:
                    LoadingDialog dialog = new LoadingDialog();
                    dialog.setMessageRes(R.string.loading);
                    // Cancelling the dialog asks the presenter to reload the current folder.
                    dialog.setCancelListener(new LoadingDialog.CancelListener() {
                        @Override
                        public void onCancel() {
                            if (reference != null && getPresenterOfHost(reference) != null) {
                                ((FileListPresenter) getHostPresenter(reference)).reloadData();
                            }
                        }
                    });
                    // The tag must match the one used in showFooter, so a dialog shown here
                    // can be dismissed there.
                    BaseDialog.showIfNotAdded(dialog, reference.getFragmentManager(), "tag_loading");
                    break;
                default:
                    break;
            }
        }
    }
}
