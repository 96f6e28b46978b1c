/*
 * Lists the image files of one album folder in a grid grouped by day, and lets the user select
 * images and act on them. Loading runs on LoadAlbumImagesTask, which feeds onFilesLoaded; a
 * FileWatcher started in onResume reloads whenever the folder reports a change. Selection changes
 * come back from the adapter through onStatusChanged, which switches the toolbar between selection
 * mode 1 and normal mode 7. Toolbar and popup menu actions either open dialogs whose shared
 * listeners start a FileOperationTask, or launch FilesActivity as a picker. Task outcomes return
 * through onStarted, which closes progress dialogs, reloads or leaves selection mode, and shows
 * toasts.
 */
package com.obdarel.filemanager.ui;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cast.share.CastShareHelper;
import app.files.adapter.CategoryImageAdapter;
import app.files.adapter.ItemClickListener;
import app.files.adapter.SelectionListener;
import app.dialog.BaseDialog;
import app.dialog.DetailDialog;
import app.dialog.EditDialog;
import app.dialog.ProgressDialog;
import app.fileops.FileOpParams;
import app.fileops.FileOpResult;
import app.fileops.FileOperationTask;
import app.fileops.ShareFilesTask;
import app.fileops.TaskListener;
import app.media.observer.FileWatcher;
import app.filemanager.util.CommonUtils;
import app.filemanager.util.FilePopupMenu;
import app.filemanager.util.FileUtils;
import app.filemanager.util.Logger;
import app.filemanager.util.MenuConstants;
import app.filemanager.util.MimeTypes;
import app.filemanager.util.PopupMenuBuilder;
import app.filemanager.util.TimeGrouper;
import app.filemanager.util.ToastHelper;
import app.filemanager.util.TypefaceHelper;
import ui.list.SpacingItemDecoration;

import com.obdarel.filemanager.FileManagerApplication;
import com.obdarel.filemanager.adapter.layoutmanager.PromiseGridLayoutManager;
import com.obdarel.filemanager.base.BaseActivity;
import com.obdarel.filemanager.model.DataHolder;
import com.obdarel.filemanager.model.FileDetailInfo;
import com.obdarel.filemanager.model.FileInfo;
import com.obdarel.filemanager.task.ProgressInfo;
import com.obdarel.filemanager.task.UITask;
import com.tcl.tct.filemanager.R;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

/***
 * Shows the images of an album.
 * Extras passed to FilesActivity:
 * 1.paramsInteractiveMode -- the interactive mode of the picker
 *
 * 2.paramsSelectedFiles -- the selected files list
 */
public class AlbumDetailsActivity extends BaseActivity implements View.OnClickListener, CategoryImageAdapter.OnStatusChangeListener, ItemClickListener, TaskListener {


    private RecyclerView recyclerView;
    private ProgressBar loadingView;
    private TextView pathText;

    private ImageView closeButton;
    private ImageView shareButton;
    private ImageView deleteButton;
    private ImageView moreButton;
    private ImageView selectButton;
    private ImageView backButton;
    private SpacingItemDecoration itemDecoration;
    private GridLayoutManager layoutManager;


    private CategoryImageAdapter adapter;
    private ProgressDialog progressDialog;

    /**
     * Holds the restored instance state from onCreate until the first onFilesLoaded reapplies the
     * selection, and is then cleared.
     */
    private Bundle savedState;


    /***
     * Handler of loading views
     */
    private ActivityHandler handler = new ActivityHandler(this);

    /***
     * Interactive Mode
     */
    private boolean interactiveMode = false;

    /**
     * Path of album
     */
    private String albumPath = "";

    /**
     * Title of album
     */
    private String albumTitle;


    /***
     * Watches the album folder for changes
     */
    private FileWatcher loader;

    /***
     * New zip file name
     */
    private String zipName = "";


    /**
     * Stays null when its constructor throws in onCreate, so each use checks for null first.
     */
    private CastShareHelper castShareHelper;



    @Override
    public void initViews(Bundle savedInstanceState) {
        // The album path must be set before loadAlbumImages runs, because the task lists the
        // folder named by this value and an empty path gives an empty list.
        albumPath = this.getIntent().getStringExtra("bundle_key_album_path");
        setStatusBarColor(com.ralsalia.ui.R.color.tct_stander_bg_basic);
        applySystemUiFlags(true);
        // onFilesLoaded uses loadingView and recyclerView, so initData must have bound the views
        // before this task delivers its result.
        loadAlbumImages();
    }

    @Override
    public void initData() {
        recyclerView = (RecyclerView) findViewById(R.id.album_details_rv);
        loadingView = (ProgressBar) findViewById(R.id.album_details_loadingView);

        //Toolbar
        pathText = (TextView) findViewById(R.id.tv_bar_path);
        closeButton = (ImageView) findViewById(R.id.iv_bar_close);
        shareButton = (ImageView) findViewById(R.id.iv_bar_share);
        deleteButton = (ImageView) findViewById(R.id.iv_bar_delete);
        moreButton = (ImageView) findViewById(R.id.iv_bar_more);
        selectButton = (ImageView) findViewById(R.id.iv_bar_select);
        backButton = (ImageView) findViewById(R.id.iv_bar_back);
        // Share and delete get their listeners again in updateToolbar, which removes them while
        // nothing is selected.
        shareButton.setOnClickListener(this);
        closeButton.setOnClickListener(this);
        deleteButton.setOnClickListener(this);
        moreButton.setOnClickListener(this);
        selectButton.setOnClickListener(this);

        backButton.setOnClickListener(this);
        // Applies margins, item spacing and the span lookup before any adapter exists; the lookup
        // checks the adapter only when the grid asks for span sizes.
        updateLayout();


        recyclerView.setHasFixedSize(true);
        // The title has to be read before setToolbarMode(7), because mode 7 writes albumTitle into
        // the toolbar text.
        albumTitle = this.getIntent().getStringExtra("bundle_key_album_title");
        this.setToolbarMode(7);

        //Mirror the back icon in RTL layouts
        if (CommonUtils.isRtlLayout(this)) {
            Drawable drawable = ContextCompat.getDrawable(this, R.drawable.ic_actionbar_back);
            if (drawable != null) {
                drawable.setAutoMirrored(true);
                backButton.setImageDrawable(drawable);
            }
        }


    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_album_details;
    }


    /**
     * Runs each time a load finishes, including reloads triggered by the file watcher. The adapter
     * is created only on the first call, and later calls only replace its items. The delayed "show
     * loading" message is removed so the spinner cannot appear after the data has arrived.
     */
    public void onFilesLoaded(List<FileInfo> fileInfos) {
        loadingView.setVisibility(View.GONE);
        handler.removeCallbacksAndMessages(null);
        if (null == adapter) {
            adapter = new CategoryImageAdapter(this, this, this);
            // When the adapter reports selected items, a cast helper that can send files gets a
            // drag of those files. When it cannot send but a remote touch is active, the files go
            // out through a ShareFilesTask with the helper as its callback. With no helper nothing
            // happens.
            adapter.setSelectionListener(new SelectionListener() {
                @Override
                public void onItemsSelected(View anchor, List<FileInfo> items) {
                    try {
                        if (castShareHelper != null) {
                            if (castShareHelper.canSendFile()) {
                                castShareHelper.prepareDragFiles(0);
                                CommonUtils.startFileDrag(anchor, items);
                            } else if (castShareHelper.isRemoteTouching()) {
                                Logger.errorWithTag("Tablet&Phone","isRemoteTouching -->true");
                                ShareFilesTask sfTask = new ShareFilesTask(AlbumDetailsActivity.this);
                                sfTask.setFiles(items);
                                sfTask.setCallback(castShareHelper);
                                sfTask.host(AlbumDetailsActivity.this);
                                sfTask.priority(Integer.MAX_VALUE);
                                sfTask.execute();
                            }
                        }
                    } catch (RemoteException e) {
                        Logger.error("isRemoteTouching error " + e.getMessage());
                    } catch (RuntimeException e) {
                        Logger.error("RuntimeException error " + e.getMessage());
                    }
                }
            });

            // Set only when the adapter is first created, so a later change of multi-window mode
            // does not update it.
            adapter.setShowEmptyTips(this.isInMultiWindowMode());
            recyclerView.setAdapter(adapter);

        }
        adapter.setItems(fileInfos);



        // The selection is restored only after items are set, so selectFiles can match them
        // against loaded entries. Setting savedState to null afterwards stops later reloads from
        // reapplying an old selection.
        if (null != savedState) {
            interactiveMode = savedState.getBoolean("savedBundleIntercativeMode", false);
            if (interactiveMode) {
                adapter.enterSelectionMode();
                // A null or empty saved list leaves selection mode on with nothing selected.
                ArrayList<FileInfo> files = savedState.getParcelableArrayList("savedSelectedFiles");
                if (files != null && files.size() > 0) {
                    adapter.selectFiles(files);
                }
            }
            savedState = null;
        }

    }

    @Override
    public void onPermissionsGranted() {

    }


    @Override
    public void onStarted(FileOpResult result) {
        // Branches on the operation type of the finished task. 11 is the delete started from
        // confirmDelete: its progress dialog is closed and the folder reloaded. 14 closes the
        // progress dialog and leaves selection mode. 15 shows the returned details. 16 is the
        // rename: it reloads and leaves selection mode. Other types only reach showTaskResult.
        switch (result.getType()) {
            case 11:
                BaseDialog.dismissByTag(getSupportFragmentManager(), "tag_progress");
                loadAlbumImages();
                break;
            case 14:
                BaseDialog.dismissByTag(getSupportFragmentManager(), "tag_progress");
                exitInteractiveMode();
                break;
            case 15: {
                List<FileDetailInfo> infoList = result.getDetails();
                DetailDialog dialog = new DetailDialog();
                dialog.setDetails(infoList);
                dialog.setSourceFiles(result.getFiles());
                dialog.showDialog(getSupportFragmentManager());
                exitInteractiveMode();
                break;
            }
            case 16:
                this.loadAlbumImages();
                exitInteractiveMode();
                break;
            default:
                break;
        }
        showTaskResult(result);
    }

    @Override
    public void onFinished(FileOpResult result) {

    }

    /**
     * Clears the flag and resets the toolbar here, and also refreshes the adapter when one exists.
     */
    private void exitInteractiveMode() {
        interactiveMode = false;
        setToolbarMode(7);
        if (null != adapter) {
            adapter.refresh();
        }
    }


    /**
     * Created lazily and shared by every BaseDialog and the progress dialog, so each button
     * handler must branch on the operation type the dialog carries.
     */
    private BaseDialog.ButtonListener dialogListener;

    public BaseDialog.ButtonListener getDialogListener() {
        if (null == dialogListener) {
            dialogListener = new BaseDialog.ButtonListener() {
                @Override
                public <T> void onButtonClick(BaseDialog dialog, int which, int operation, T payload) {
                    // Button 1 only dismisses, button 3 dismisses and runs the dialog's operation,
                    // and button 2 (the progress dialog's middle button) cancels the task started
                    // last.
                    if (which == 1) {
                        if (dialog != null && dialog.getDialog() != null) {
                            dialog.getDialog().dismiss();
                        }

                    } else if (which == 3) {
                        if (dialog != null && dialog.getDialog() != null) {
                            dialog.getDialog().dismiss();
                        }
                        if (operation == 11) {
                            task = new FileOperationTask(AlbumDetailsActivity.this, AlbumDetailsActivity.this);
                            task.host(AlbumDetailsActivity.this);

                            task.priority(Integer.MAX_VALUE);
                            // The selected files are read into the params before
                            // exitInteractiveMode refreshes the adapter.
                            task.execute(new FileOpParams(11, adapter.getSelectedFiles()));
                            exitInteractiveMode();
                        } else if (operation == 13) {
                            launchFilesPicker(5);
                        } else if (operation == 16) {
                            task = new FileOperationTask(AlbumDetailsActivity.this, AlbumDetailsActivity.this);
                            task.priority(Integer.MAX_VALUE);
                            // The payload is the new name passed on by the edit listener through
                            // setPayload, so it is cast to String here.
                            task.execute(new FileOpParams(16, adapter.getSelectedFiles(), (String) payload));
                        }
                    } else if (which == 2) {
                        if (null != task) {
                            // Only the task held in the task field can be cancelled, which is the
                            // one started most recently.
                            task.cancel(true);
                        }
                    }
                }
            };
        }
        return dialogListener;
    }

    /**
     * Created lazily and shared by every EditDialog. Operation 12 stores an archive name and opens
     * the picker. Operation 16 renames, either directly or after a confirm dialog.
     */
    private EditDialog.ConfirmListener editListener;

    public EditDialog.ConfirmListener getEditListener() {
        if (null == editListener) {
            editListener = new EditDialog.ConfirmListener() {
                @Override
                public void onConfirm(int which, int operation, String content, boolean names, boolean ext) {
                    if (which == 3) {
                        if (operation == 12) {
                            zipName = content;
                            // The name is stored in DataHolder, because only the picker mode and
                            // the selected files travel through the intent.
                            DataHolder.getInstance().setCompressFileName(zipName);
                            launchFilesPicker(4);
                        } else if (operation == 16) {
                            // When the names flag is set, the rename waits for a second
                            // confirmation; the new name goes along as the payload and comes back
                            // in getDialogListener under operation 16.
                            if (names) {
                                BaseDialog dialog = new BaseDialog<>();
                                dialog.setStartTextRes(R.string.cancel);
                                dialog.setEndTextRes(R.string.ok);
                                dialog.setTitleRes(R.string.confirm_rename);
                                dialog.setMessageRes(R.string.msg_rename_ext);
                                dialog.setPayload(content);
                                dialog.setOperationType(16);
                                dialog.setButtonListener(1, getDialogListener());
                                dialog.setButtonListener(3, getDialogListener());
                                BaseDialog.showIfNotAdded(dialog, getSupportFragmentManager(), "tag_delete");
                            } else {
                                task = new FileOperationTask(AlbumDetailsActivity.this, AlbumDetailsActivity.this);
                                task.priority(Integer.MAX_VALUE);
                                task.execute(new FileOpParams(16, adapter.getSelectedFiles(), content));
                            }
                        }
                    }
                }
            };
        }
        return editListener;

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1 is the one used by launchFilesPicker. The exit from selection mode is
        // posted 100 ms later, and only when the adapter exists.
        if (requestCode == 1) {
            final Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if(null != adapter) {
                        exitInteractiveMode();
                    }
                }
            }, 100);
        }
    }

    @Override
    public void onStateChanged(int pathNumber) {
        // Only path number 14 is handled: the adapter is refreshed and selection mode is left,
        // which refreshes it a second time.
        switch (pathNumber) {
            case 14:
                if (null != adapter) {
                    adapter.refresh();
                }
                exitInteractiveMode();
                break;
        }
    }

    @Override
    public void onStatusChanged(boolean interactive, ConcurrentHashMap<String, FileInfo> selectedFiles, boolean isAllSelected) {
        interactiveMode = interactive;
        // A null map counts as zero selected. For example, 3 selected files in interactive mode
        // give toolbar mode 1 with title "3" and active share and delete buttons.
        updateToolbar(interactive ? 1 : 7, selectedFiles == null ? 0 : selectedFiles.size(), true, isAllSelected);
    }

    @Override
    public void onBackPressed() {

        // In selection mode, back refreshes the adapter and restores the normal toolbar instead of
        // closing the screen.
        if (interactiveMode) {
            adapter.refresh();
            setToolbarMode(7);
        } else {
            finish();
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {

            case R.id.iv_bar_share:
                // Repeated fast taps are ignored, so one selection is not shared twice.
                if (CommonUtils.isRapidRepeat()) {
                    return;
                }
                FileUtils.shareFiles(this, adapter.getSelectedFiles());
                exitInteractiveMode();
                break;

            case R.id.iv_bar_close:
                exitInteractiveMode();
                break;
            case R.id.iv_bar_delete:
                confirmDelete();
                break;
            case R.id.iv_bar_more:
                if(null == adapter) {
                    return;
                }
                FilePopupMenu filePopupMenu = new FilePopupMenu();
                // The menu entries depend on the current selection and on whether any DRM file is
                // selected. The builder is set up from the same FilePopupMenu, so its count and
                // special-folder flag match the entries shown.
                String[] items = filePopupMenu.buildMenuItems(this, 1, adapter.getSelectedFiles(), adapter.hasDrmSelected());
                PopupMenuBuilder builder = PopupMenuBuilder.create(this);
                builder.setAnchorView(moreButton);
                builder.useTextLayout();
                builder.setHorizontalAlign(adapter.isAllSelected());
                builder.setDisplayMode(filePopupMenu.getSelectedCount());
                builder.setFilterCopyMove(filePopupMenu.isSpecialFolder());
                builder.setItems(items);
                builder.setListener(new PopupMenuBuilder.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(int pos) {
                        if(null == adapter) {
                            return;
                        }
                        // Turns the clicked row position into a menu type through the
                        // FilePopupMenu that built the list, then hands it to handleMenuItem.
                        int menuType = filePopupMenu.getEntryValue(pos);
                        handleMenuItem(menuType);
                    }
                });
                builder.show(true);

                break;
            case R.id.iv_bar_select:
                if(null != adapter) {
                    // Works as a toggle: a full selection is cleared, and anything less selects
                    // everything. The titles are then updated from the new state.
                    if(adapter.isAllSelected3()) {
                        adapter.cancelSelection();
                    } else {
                        adapter.selectAll();
                    }
                    adapter.setAllTitles(adapter.isAllSelected3());
                }
                break;
            case R.id.iv_bar_back:
                finish();
                break;
            default:
                break;
        }
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // On tablet builds the layout constants are recomputed for the current window mode and the
        // grid is rebuilt.
        if (CommonUtils.isTabletChannel(this)) {
            CommonUtils.applyLayoutConstants(this, this.isInMultiWindowMode());
            updateLayout();
        }
        if (null != adapter) {
            // When the adapter reports a position other than -1 for view type 1, the selection is
            // cleared before the grid is rebuilt.
            int position = adapter.getViewType(1);
            if(-1 != position) {
                adapter.clearSelection();
            }
            updateLayout();
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Kept for onFilesLoaded, which restores the selection only after the first load, once
        // items exist to match against.
        this.savedState = savedInstanceState;
        try {
            // A failure here is logged and leaves the helper null, so the screen still works
            // without cast sharing.
            castShareHelper = new CastShareHelper(this);
        } catch (Exception e) {
            Logger.errorWithTag("AlbumDetailsActivity","SourceInteractionManager init error: " + e.getMessage());
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        // The keys that onFilesLoaded reads back after recreation.
        outState.putBoolean("savedBundleIntercativeMode", interactiveMode);
        // Without an adapter only the mode flag is saved, and onFilesLoaded then finds no list and
        // selects nothing.
        if (adapter != null) {
            outState.putParcelableArrayList("savedSelectedFiles", adapter.getSelectedFiles());
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cleanup failures of the helper are logged so they cannot break activity teardown.
        if (castShareHelper != null) {
            try {
                castShareHelper.onDestroy();
            } catch (Exception e) {
                Logger.errorWithTag("AlbumDetailsFragment","SourceInteractionManager onDestroy error: " + e.getMessage());
            }
        }
    }

    @Override
    public void onMultiWindowModeChanged( boolean inMultiWindow) {
        super.onMultiWindowModeChanged(inMultiWindow);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops a pending "show loading" message and the folder watcher while the screen is not
        // visible.
        handler.removeCallbacksAndMessages(null);
        releaseLoader();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume builds a new watcher, so one paused and resumed screen watches the folder
        // once.
        startLoader();
    }


    /**
     * Opens FilesActivity with request code 1 and passes the picker mode and the current
     * selection. For example, menu type 9 passes mode 3, 10 passes 2, compress passes 4 and
     * extract passes 5. Without an adapter nothing is launched.
     */
    private void launchFilesPicker(int mode) {
        if (null == adapter) return;
        Intent intent = new Intent(this, FilesActivity.class);
        intent.putExtra("paramsFragmentType", 5);
        intent.putExtra("paramsInteractiveMode", mode);
        intent.putParcelableArrayListExtra("paramsSelectedFiles", adapter.getSelectedFiles());
        startActivityForResult(intent, 1);
    }

    /**
     * Holds the most recently started file operation. It is read by the cancel button and by
     * onProgress, which reports only while this task is not cancelled.
     */
    private FileOperationTask task;

    /**
     * handle tools menu item clicks
     *
     * @param id menu id
     */

    public void handleMenuItem(int id) {
        if (null == adapter) {
            return;
        }
        // Types 12 and 16 open edit dialogs, 13 asks for confirmation first, and 14 and 15 start
        // tasks at once whose results arrive in onStarted. Types 13 and 16 read the first selected
        // file, so they need at least one selection.
        switch (id) {
            case 9:
                launchFilesPicker(3);
                break;
            case 10:
                launchFilesPicker(2);
                break;
            case 12:
                launchEditDialog(12);
                break;
            case 13: {
                String fileName = this.adapter.getSelectedFiles().get(0).fileName;
                // The extract message is built by formatting the first selected file's name into
                // the extract_content string.
                String unpackTips = String.format(getResources().getString(R.string.extract_content),fileName);
                BaseDialog dialog = new BaseDialog<>();
                dialog.setStartTextRes(R.string.cancel);
                dialog.setEndTextRes(R.string.extract);
                dialog.setTitleRes(R.string.extract);
                dialog.setOperationType(13);
                dialog.setMessage(unpackTips);
                dialog.setButtonListener(1, getDialogListener());
                dialog.setButtonListener(3, getDialogListener());
                BaseDialog.showIfNotAdded(dialog, getSupportFragmentManager(), "tag_delete");
                break;
            }
            case 14: {
                task = new FileOperationTask(this, this);
                task.host(this);
                task.priority(Integer.MAX_VALUE);
                task.execute(new FileOpParams(14, this.adapter.getSelectedFiles()));
                break;
            }
            case 15: {
                task = new FileOperationTask(this, this);
                task.host(this);
                task.priority(Integer.MAX_VALUE);
                task.execute(new FileOpParams(15, this.adapter.getSelectedFiles()));
                break;
            }
            case 16: {
                EditDialog dialog = new EditDialog();
                dialog.configureMode(16);
                dialog.setInitialText(FileUtils.getFileName(this.adapter.getSelectedFiles().get(0).filePath));
                dialog.setListener(1, getEditListener());
                dialog.setListener(3, getEditListener());
                BaseDialog.showIfNotAdded(dialog, getSupportFragmentManager(), "tag_edit");
                break;
            }
            case 18:
                FileUtils.addShortcuts(adapter.getSelectedFiles(), this);
                // Shortcuts are added synchronously, so selection mode is left straight away with
                // no task result.
                exitInteractiveMode();
                break;
            default:
                break;
        }
    }


    /**
     * Loads the album images in the background
     */
    private void loadAlbumImages() {
        // Every call starts a new task, so a watcher event during a load can start a second one.
        // The handler is reset and sends message 1 after 800 ms, which shows the spinner only when
        // the load takes that long.
        UITask task = new LoadAlbumImagesTask();
        task.host(this);
        task.setTag("getAlbumImages");
        task.priority(Integer.MAX_VALUE);
        task.execute(new String[]{albumPath});
        handler.removeCallbacksAndMessages(null);
        handler.sendEmptyMessageDelayed(1, 800);
    }

    public void setToolbarMode(int mode) {
        this.updateToolbar(mode, 0, false, false);
    }

    /**
     * Mode 1 is the selection toolbar and mode 7 the normal one; other values change nothing. In
     * mode 1, share needs at least one selected file and withoutDir true, while delete needs only
     * a selected file. A disabled button is drawn at 0.4 alpha and has its click listener removed,
     * so taps on it do nothing.
     */
    public void updateToolbar(int mode, int selectedFiles, boolean withoutDir, boolean isAllSelected) {
        switch (mode) {
            case 1: {
                backButton.setVisibility(View.GONE);
                pathText.setVisibility(View.VISIBLE);
                closeButton.setVisibility(View.VISIBLE);
                shareButton.setVisibility(View.VISIBLE);
                deleteButton.setVisibility(View.VISIBLE);
                moreButton.setVisibility(View.VISIBLE);
                shareButton.setAlpha(selectedFiles > 0 && withoutDir ? 1f : 0.4f);
                deleteButton.setAlpha(selectedFiles > 0 ? 1f : 0.4f);

                shareButton.setOnClickListener(selectedFiles > 0 && withoutDir ? this : null);
                deleteButton.setOnClickListener(selectedFiles > 0 ? this : null);

                selectButton.setVisibility(View.VISIBLE);
                // The icon and the accessibility text both follow isAllSelected.
                selectButton.setImageResource(isAllSelected ? R.drawable.ic_actionbar_selected : R.drawable.ic_actionbar_unselect);
                selectButton.setContentDescription(AlbumDetailsActivity.this.getResources().getString(isAllSelected ? R.string.talkback_select_all : R.string.talkback_unselect_all));

                this.setTitleText(String.valueOf(selectedFiles));
                break;
            }
            case 7: {
                backButton.setVisibility(View.VISIBLE);

                pathText.setVisibility(View.VISIBLE);
                selectButton.setVisibility(View.GONE);
                closeButton.setVisibility(View.GONE);
                shareButton.setVisibility(View.GONE);
                deleteButton.setVisibility(View.GONE);
                moreButton.setVisibility(View.GONE);


                this.setTitleText(albumTitle);
                break;
            }
            default:
                break;
        }
    }

    /**
     * Can run more than once: at start and on every configuration change.
     */
    public void updateLayout() {

        CommonUtils.applyLayoutConstants(this, this.isInMultiWindowMode());
        // Start and end margins are MenuConstants.maxColumns converted from dp to pixels.
        FrameLayout.LayoutParams lp =  (FrameLayout.LayoutParams)recyclerView.getLayoutParams();
        if(null != lp) {
            lp.setMarginStart(CommonUtils.dpToPx(this, MenuConstants.maxColumns));
            lp.setMarginEnd(CommonUtils.dpToPx(this, MenuConstants.maxColumns));
            recyclerView.setLayoutParams(lp);
        }

        // The old spacing decoration is removed first, so repeated calls do not stack spacing.
        if(null != itemDecoration) {
            recyclerView.removeItemDecoration(itemDecoration);
        }

        itemDecoration = new SpacingItemDecoration(CommonUtils.dpToPx(this, MenuConstants.gridColumns));
        recyclerView.addItemDecoration(itemDecoration);
        // A new layout manager is built on every call, so a changed MenuConstants.listColumns takes
        // effect.
        layoutManager = new PromiseGridLayoutManager(this, MenuConstants.listColumns);
        recyclerView.setLayoutManager(layoutManager);
        if (layoutManager != null) {
            layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    // A row of view type -1 fills the whole row. Other rows use getSpanSizeFor.
                    if(adapter.getItemViewType(position) == -1) {
                        return layoutManager.getSpanCount();
                    }
                    return getSpanSizeFor(position);
                }
            });
        }

    }


    /**
     * Title rows take MenuConstants.listColumns spans and images take 1. For example, with 4
     * columns a title fills its own row and images follow four to a row. Before an adapter exists
     * every position gets 1.
     */
    public int getSpanSizeFor(int position) {
        if (null != adapter && adapter.isTitle(position)) {
            return MenuConstants.listColumns;
        }
        return 1;
    }

    /***
     * Sets the toolbar title text
     * @param title
     */
    public void setTitleText(String title) {
        if(null != pathText) {
            // The typeface is applied on every call, before the text is set.
            TypefaceHelper.applyT1Typeface(pathText, FileManagerApplication.getInstance(), false);
            pathText.setText(title);
        }
    }


    @Override
    public void onProgress(ProgressInfo progressInfo) {
        // Progress of a cancelled task, or progress that arrives before any task is stored, is
        // ignored, so a late report cannot reopen the dialog.
        if (null != task && !task.isCancelled()) {
            String subtitle = "";
            // Only delete (11) and favourite (14) get a subtitle; other operations show an empty
            // one.
            if (progressInfo.getOperationType() == 11) {
                subtitle = getResources().getString(R.string.delete);
            } else if (progressInfo.getOperationType() == 14) {
                subtitle = getResources().getString(R.string.favourite);
            }

            // The dialog is built on first progress and then reused, so the listener is set only
            // once, while the subtitle follows the task type of each report.
            if (null == progressDialog) {
                progressDialog = new ProgressDialog();
                progressDialog.setMiddleTextRes(R.string.cancel);
                progressDialog.setButtonListener(2, getDialogListener());
            }
            progressDialog.setSubtitle(subtitle);

            progressDialog.showProgress(progressInfo, getSupportFragmentManager(), "tag_progress");
        }


    }


    /***
     * Prepare to start the DialogFragment to confirm delete
     */
    public void confirmDelete() {
        // The first selected file is read before the count is checked, so at least one file must
        // be selected.
        int fileNumber = adapter.getSelectedFiles().size();
        String alertString = "";
        final String fileName = this.adapter.getSelectedFiles().get(0).fileName;

        // With exactly one file, the message names it after the delete_content text and ends with
        // a question mark. Two or more files give the generic multi-file message.
        if (fileNumber == 1) {
            SpannableString msp = new SpannableString(fileName);
            msp.setSpan(new StyleSpan(android.graphics.Typeface.BOLD_ITALIC), 0, fileName.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            alertString = getResources().getString(R.string.delete_content) + " " + msp + "?";
        } else {
            alertString = getResources().getString(R.string.multi_alert_delete_message);
        }
        BaseDialog dialog = new BaseDialog<>();
        dialog.setStartTextRes(R.string.cancel);
        dialog.setEndTextRes(R.string.delete);
        dialog.setMessage(alertString);
        // Type 11 tells the shared dialog listener to start a delete task when the end button is
        // pressed.
        dialog.setOperationType(11);
        dialog.setButtonListener(1, getDialogListener());
        dialog.setButtonListener(3, getDialogListener());
        BaseDialog.showIfNotAdded(dialog, getSupportFragmentManager(), "tag_delete");
    }

    /***
     * Shows the edit dialog for the given operation; a compress gets a default archive name
     *
     * @param operation
     */

    public void launchEditDialog(int operation) {

        if (null == adapter) {
            return;
        }
        String defaultName = "";
        // Only compress (12) gets a default name: a single selected file gives its base name from
        // FileUtils.getBaseName, and several files give the archives category string. Any other
        // operation starts with an empty field.
        if (operation == 12) {
            defaultName = adapter.getSelectedFiles().size() == 1 ? FileUtils.getBaseName(this.adapter.getSelectedFiles().get(0).filePath) :
                    getResources().getString(R.string.category_archives);
        }
        EditDialog dialog = new EditDialog();
        dialog.configureMode(operation);
        dialog.setInitialText(defaultName);
        dialog.setListener(1, getEditListener());
        dialog.setListener(3, getEditListener());
        BaseDialog.showIfNotAdded(dialog, getSupportFragmentManager(), "tag_edit");
    }

    public void showTaskResult(FileOpResult result) {

        // Toasts appear only for delete (11) and favourite (14); other result types are handled in
        // onStarted without a message.
        switch (result.getType()) {

            case 11:
                ToastHelper.getInstance().showResource(R.string.deleted);
                break;
            case 14:
                ToastHelper.getInstance().showResource(R.string.main_save_favourites_success);
                break;
        }

    }
    /***
     * Shows the loading view when loading takes a while
     */
    private static class ActivityHandler extends Handler {

        /**
         * Held weakly, so a message still waiting in the queue does not keep a finished activity
         * in memory.
         */
        WeakReference<AlbumDetailsActivity> activityWeakReference;

        ActivityHandler(AlbumDetailsActivity activity) {
            this.activityWeakReference = new WeakReference<AlbumDetailsActivity>(activity);

        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // The activity is fetched again here, because it can be collected between messages;
            // message 1 is the delayed one from loadAlbumImages.
            if (activityWeakReference.get() != null) {
                final AlbumDetailsActivity activity = activityWeakReference.get();
                if (msg.what == 1) {
                    activity.loadingView.setVisibility(View.VISIBLE);
                }
            }
        }
    }




    /**
     *
     * Load AlBum Images Async
     */
    class LoadAlbumImagesTask extends UITask<String, Void, List<FileInfo>> {

        @Override
        public List<FileInfo> doInBackground(String... params) {
            final String path = params[0];
            // The list stays empty when the path is empty, the folder is missing, or listing it
            // returns null; grouping then runs on that empty list.
            List fileInfos = new ArrayList();
            File folder = null;
            if (!TextUtils.isEmpty(path)) {
                folder = new File(path);
            }
            try {
                if (null != folder && folder.exists()) {
                    File[] listFiles = folder.listFiles();
                    String mimeType = "";
                    if (null != listFiles) {
                        int count = listFiles.length;
                        for (int i = 0; i < count; i++) {
                            // Only entries whose MIME type MimeTypes reports as an image are kept.
                            // For example, a folder holding 3 images and 2 other files gives 3
                            // items.
                            mimeType = MimeTypes.getMimeType(listFiles[i]);
                            if (MimeTypes.isImage(mimeType)) {
                                FileInfo file = FileInfo.obtain(listFiles[i]);
                                // lastModifiedTime is divided by 1000 before the list is grouped
                                // by day.
                                file.lastModifiedTime = file.lastModifiedTime / 1000;
                                fileInfos.add(file);
                            }
                        }
                    }

                }
            } catch (Exception e) {
                // An exception stops the scan but keeps the images already added, so a partial
                // list is still grouped and returned.
                e.printStackTrace();
            }

            //Group the images by day
            return TimeGrouper.groupByTime("pictures_day", fileInfos);
        }

        @Override
        public void onPostExecute(List<FileInfo> result) {
            super.onPostExecute(result);
            // Hands the grouped list to onFilesLoaded, which hides the spinner and fills the
            // adapter.
            onFilesLoaded(result);
        }
    }


    private void releaseLoader() {
        // Stops the current watcher when there is one. The field is not cleared, and startLoader
        // replaces it on the next resume.
        if (null != loader) {
            loader.stopAll();
        }
    }
    private void startLoader() {
        loader = new FileWatcher();
        loader.setListener(new FileWatcher.Listener() {
            @Override
            public void onFileEvent(int event, String openPath) {
                // Events with an empty path are ignored. Any other event reloads the whole folder,
                // not just the changed entry.
                if (!TextUtils.isEmpty(openPath)) {
                    loadAlbumImages();
                }
            }
        });
       loader.watch(albumPath);
    }

    @Override
    public void onItemClick(int category, int position) {
        // Looks up the tapped entry by its adapter position. When FileUtils.canOpenFile returns
        // false, the user sees a toast saying the file cannot be opened.
        List<FileInfo> items = adapter.getItems();
        FileInfo item = items.get(position);
        if (!FileUtils.canOpenFile(item, this)) {
            ToastHelper.getInstance().showResource(R.string.msg_unable_open_file_in_app);
        }
    }


}
