/*
 * Shows the file list for one category through a FileListAdapter that is built on the first
 * onFilesLoaded call and reused for later loads. The category number comes from the launching
 * intent's categoryFilesLoadTag extra. It is stored in the fragment arguments and read back by
 * createPresenter and by the adapter constructor. A UiHandler shows the loading view after an 800
 * ms delay; loading, searching and teardown all clear its queue first, so the view appears only
 * when results are slow to arrive. Selection changes go from the adapter through
 * onSelectionChanged to the activity toolbar. Dragging or sharing the selected files goes through
 * a CastShareHelper created in onAttach.
 */
package app.category.ui;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;

import app.files.adapter.FileListAdapter;
import app.files.adapter.ItemClickListener;
import app.files.adapter.SelectionListener;
import app.browse.CategoryPresenter2;
import app.fileops.ShareFilesTask;
import app.filemanager.util.CommonUtils;
import app.filemanager.util.Logger;
import app.filemanager.util.MenuConstants;
import app.filemanager.util.PrefsHelper;
import cast.share.CastShareHelper;
import ui.list.SpacingItemDecoration;

import com.obdarel.filemanager.adapter.layoutmanager.PromiseGridLayoutManager;
import com.obdarel.filemanager.adapter.layoutmanager.PromiseLayoutManager;
import com.obdarel.filemanager.model.DataHolder;
import com.obdarel.filemanager.model.FileInfo;
import com.obdarel.filemanager.ui.FilesActivity;
import com.tcl.tct.filemanager.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Fragment for displaying categorized files list (videos, audio, etc.)
 */
public class CategoryFilesFragment2 extends CategoryFilesFragment implements ItemClickListener, FileListAdapter.SelectionCallback {

    /**
     * Created in onAttach and released in onDestroy. It stays null if construction threw, so the
     * selection listener and onDestroy both check it before use.
     */
    public CastShareHelper sourceInteractionManager;

    /**
     * These static accessors let the anonymous selection listener reach the helper and context
     * through the outer instance.
     */
    public static CastShareHelper getInteractionManager(CategoryFilesFragment2 f) {
        return f.sourceInteractionManager;
    }

    public static Context getAttachedContext(CategoryFilesFragment2 f) {
        return f.context;
    }

    public static Context getFragmentContext(CategoryFilesFragment2 f) {
        return f.context;
    }
    /**
     * Only message 1 is ever sent; it reveals the loading view after a delay. onDestroy clears the
     * queue so nothing fires after teardown.
     */
    public UiHandler handler = new UiHandler(this);

    /**
     * Copies only the categoryFilesLoadTag extra into the arguments, and uses 1 when the intent
     * lacks it. createPresenter and onFilesLoaded read it back with the same default of 1.
     */
    public static CategoryFilesFragment2 fromIntent(Intent intent) {
        CategoryFilesFragment2 categoryFilesFragment2 = new CategoryFilesFragment2();
        Bundle bundle = new Bundle();
        bundle.putInt("categoryFilesLoadTag", intent.getIntExtra("categoryFilesLoadTag", 1));
        categoryFilesFragment2.setArguments(bundle);
        return categoryFilesFragment2;
    }

    @Override
    public void onItemClick(int itemType, int position) {
        // position indexes the adapter's current file list. itemType 1 opens the file's path in
        // the host activity, which must be a FilesActivity; itemType 2 logs an event and hands the
        // file to the presenter; any other type is ignored.
        FileInfo selectedFile = this.getAdapter().getFiles().get(position);
        if (itemType == 1) {
            if (this.getActivity() != null) {
                ((FilesActivity) this.getActivity()).openPath(selectedFile.filePath);
            }
        } else if (itemType == 2) {
            CommonUtils.trackFileEvent(this.context, this.categoryTag, 1);
            this.getPresenter().openFile(selectedFile);
            this.presenterAttached = false;
        }
    }

    @Override
    public void onRefresh() {
        // Works as a select-all toggle: if every item is already selected the selection is
        // cancelled, otherwise all items are selected. Does nothing before the adapter exists.
        if (this.getAdapter() != null) {
            if (this.getAdapter().isAllSelected2()) {
                this.getAdapter().cancelSelection();
            } else {
                this.getAdapter().selectAll();
            }
        }
    }

    @Override
    public void onFirstResume() {
        super.onFirstResume();
        // For categoryTag 0 with cached data in DataHolder, the cached list goes to the adapter
        // immediately, before refreshList is requested.
        if (DataHolder.getInstance().getCategoryImageCacheData() != null && this.categoryTag == 0) {
            this.onFilesLoaded(DataHolder.getInstance().getCategoryImageCacheData());
        }

        // Clearing first keeps a single pending reveal. The loading view then appears 800 ms later
        // unless onFilesLoaded cancels it sooner.
        this.handler.removeCallbacksAndMessages((Object) null);
        this.handler.sendEmptyMessageDelayed(1, 800L);
        this.getPresenter().refreshList();
    }

    @Override
    public void setInteractiveMode(boolean enabled) {
        // The checkboxes and the mask are switched together, so both always reflect the same mode.
        if (this.getAdapter() != null) {
            this.getAdapter().setCheckboxesVisible(enabled);
        }

        this.setMaskVisible(enabled);
    }

    @NonNull
    @Override
    public CategoryPresenter2 createPresenter() {
        // Uses 1 when there are no arguments, the same default fromIntent applies to a missing
        // extra.
        return new CategoryPresenter2(this.getArguments() != null ? this.getArguments().getInt("categoryFilesLoadTag", 1) : 1);
    }

    @Override
    public void onEmpty() {
    }

    @Override
    public FileListAdapter getAdapter() {
        return (FileListAdapter) this.adapter;
    }

    @Override
    public void onCategoryChanged(int categoryId) {
        // Needs both an activity and arguments. Passes the new category id and the current
        // selection to the activity, sets the title from this fragment's own categoryTag, then
        // refreshes the adapter.
        if (this.getActivity() != null && this.getArguments() != null) {
            ((FilesActivity) this.getActivity()).showCategoryFiles(categoryId, this.getAdapter().getSelectedFiles());
            ((FilesActivity) this.getActivity()).setPendingTitle(this.getCategoryTitle());
            this.getAdapter().refresh();
        }
    }

    @Override
    public void onFilesLoaded(List<FileInfo> fileList) {
        // Hides the loading view and cancels any pending reveal, so a late handler message cannot
        // show it over the loaded results.
        this.loadingView.setVisibility(8);
        this.handler.removeCallbacksAndMessages((Object) null);
        // The adapter, its selection listener and the RecyclerView binding are set up once; later
        // loads only replace the files.
        if (this.getAdapter() == null) {
            this.adapter = new FileListAdapter(this.context, this.getArguments().getInt("categoryFilesLoadTag", 1), this, this);
            this.getAdapter().setSelectionListener(new SelectionListener() {
                @Override
                public void onItemsSelected(View view, List<FileInfo> files) {
                    // When the helper exists and can send, the files start a drag from the touched
                    // view. Otherwise, if a remote touch is active, they go through a
                    // ShareFilesTask with the helper as callback. In any other case nothing
                    // happens. RemoteException and runtime errors are logged instead of escaping
                    // the listener.
                    try {
                        if (CategoryFilesFragment2.getInteractionManager(CategoryFilesFragment2.this) != null) {
                            if (CategoryFilesFragment2.getInteractionManager(CategoryFilesFragment2.this).canSendFile()) {
                                CategoryFilesFragment2.getInteractionManager(CategoryFilesFragment2.this).prepareDragFiles(0);
                                CommonUtils.startFileDrag(view, files);
                            } else if (CategoryFilesFragment2.getInteractionManager(CategoryFilesFragment2.this).isRemoteTouching()) {
                                Logger.errorWithTag("Tablet&Phone", "isRemoteTouching -->true");
                                ShareFilesTask shareFilesTask = new ShareFilesTask(CategoryFilesFragment2.getAttachedContext(CategoryFilesFragment2.this));
                                shareFilesTask.setFiles(files);
                                shareFilesTask.setCallback(CategoryFilesFragment2.getInteractionManager(CategoryFilesFragment2.this));
                                shareFilesTask.host(CategoryFilesFragment2.getFragmentContext(CategoryFilesFragment2.this));
                                // Integer.MAX_VALUE is the largest priority value an int can hold.
                                shareFilesTask.priority(Integer.MAX_VALUE);
                                shareFilesTask.execute();
                            }
                        }
                    } catch (RemoteException e) {
                        Logger.error("isRemoteTouching error " + e.getMessage());
                    } catch (RuntimeException e) {
                        Logger.error("RuntimeException error " + e.getMessage());
                    }
                }
            });
            if (this.getActivity() != null) {
                // Read only once, when the adapter is created, so later multi-window changes are
                // not picked up here.
                this.getAdapter().setEmptyViewEnabled(this.getActivity().isInMultiWindowMode());
            }

            this.recyclerView.setAdapter(this.getAdapter());
        }

        this.getAdapter().setFiles(fileList);
        // Runs after setFiles so the saved selection is applied to the freshly loaded list.
        // savedState is then nulled, so later loads keep the live selection instead of restoring
        // it again.
        if (this.savedState != null) {
            this.interactiveMode = this.savedState.getBoolean("savedBundleIntercativeMode", false);
            if (this.interactiveMode) {
                this.getAdapter().startSelectionMode();
                ArrayList<FileInfo> savedSelectedFiles = this.savedState.getParcelableArrayList("savedSelectedFiles");
                // A null or empty saved list still leaves selection mode on, with nothing
                // selected.
                if (savedSelectedFiles != null && savedSelectedFiles.size() > 0) {
                    this.getAdapter().addFilesToSelection(savedSelectedFiles);
                }
            }

            this.savedState = null;
        }

    }

    @Override
    public void onDismiss() {
        // Needs an attached activity. Switches it to search mode with empty text, then turns on
        // checkbox and mask mode and the system UI flags.
        if (this.getActivity() != null) {
            ((FilesActivity) this.getActivity()).enterSearchMode();
            ((FilesActivity) this.getActivity()).clearSearchText();
            this.setInteractiveMode(true);
            ((FilesActivity) this.getActivity()).applySystemUiFlags(true);
        }
    }

    @Override
    public void onSearchQueryChanged(String query) {
        // Each query change cancels the previous pending reveal and hides the loading view. The
        // 800 ms timer restarts unless both the adapter's current path and the query are empty;
        // for example, an empty path with query "" starts no timer, while query "a" starts one.
        this.handler.removeCallbacksAndMessages((Object) null);
        this.loadingView.setVisibility(8);
        if (this.getAdapter() != null) {
            if (!TextUtils.isEmpty(this.getAdapter().getCurrentPath()) || !TextUtils.isEmpty(query)) {
                this.handler.sendEmptyMessageDelayed(1, 800L);
            }
        }

        this.getPresenter().searchFiles(query);
        // The mask is shown for an empty query and hidden once text is entered.
        if (TextUtils.isEmpty(query)) {
            this.setMaskVisible(true);
        } else {
            this.setMaskVisible(false);
        }

    }

    @Override
    public void updateTopMargin(boolean hasTopPadding) {
        // The loading view must sit in a FrameLayout. categoryTag 0 uses 85 dp with top padding
        // and 200 dp without; every other tag uses 100 dp and 280 dp. requestLayout applies the
        // changed params.
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) this.loadingView.getLayoutParams();
        if (this.categoryTag == 0) {
            if (hasTopPadding) {
                params.topMargin = CommonUtils.dpToPx(this.context, 85.0F);
            } else {
                params.topMargin = CommonUtils.dpToPx(this.context, 200.0F);
            }
        } else if (hasTopPadding) {
            params.topMargin = CommonUtils.dpToPx(this.context, 100.0F);
        } else {
            params.topMargin = CommonUtils.dpToPx(this.context, 280.0F);
        }

        this.loadingView.requestLayout();
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // A construction failure is logged and leaves the helper null instead of failing the
        // attach.
        try {
            this.sourceInteractionManager = new CastShareHelper(context);
        } catch (Exception e) {
            Logger.errorWithTag("CategoryFilesFragment", "SourceInteractionManager init error: " + e.getMessage());
        }

    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (this.getAdapter() != null) {
            // Selection is cleared whenever getViewType(1) returns anything but -1; the layout is
            // then rebuilt for the new configuration.
            if (-1 != this.getAdapter().getViewType(1)) {
                this.getAdapter().clearSelection();
            }

            this.updateLayoutManager();
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pending reveals are dropped first. An error while releasing the helper is logged, not
        // rethrown.
        this.handler.removeCallbacksAndMessages((Object) null);
        if (this.sourceInteractionManager != null) {
            try {
                this.sourceInteractionManager.onDestroy();
            } catch (Exception e) {
                Logger.errorWithTag("CategoryFilesFragment", "SourceInteractionManager onDestroy error: " + e.getMessage());
            }
        }

    }

    @Override
    public void updateSearchHint() {
        int hintResId = 0;
        // Tags 1, 2, 4, 5 and 7 have their own hints. Tags 3, 6, 8, 9 and any unlisted tag get the
        // default text. The default label sits mid-switch, but cases 4, 5 and 7 still match
        // directly.
        switch (this.categoryTag) {
            case 1:
                hintResId = R.string.search_videos;
                break;
            case 2:
                hintResId = R.string.search_audio;
                break;
            case 3:
            case 6:
            case 8:
            case 9:
            default:
                hintResId = R.string.default_search_text;
                break;
            case 4:
                hintResId = R.string.search_archives;
                break;
            case 5:
                hintResId = R.string.search_installers;
                break;
            case 7:
                hintResId = R.string.search_documents;
        }

        if (this.getActivity() != null) {
            ((FilesActivity) this.getActivity()).setSearchHint(hintResId);
        }

    }

    @Override
    public String getCategoryTitle() {
        // Tags 1 through 9 each map to one string; any other tag, including 0, returns the empty
        // string.
        String title = "";
        switch (this.categoryTag) {
            case 1:
                title = this.getString(R.string.category_vedios);
                break;
            case 2:
                title = this.getString(R.string.category_audio);
                break;
            case 3:
                title = this.getString(R.string.category_download);
                break;
            case 4:
                title = this.getString(R.string.category_archives);
                break;
            case 5:
                title = this.getString(R.string.main_installers);
                break;
            case 6:
                title = this.getString(R.string.category_bluetooth);
                break;
            case 7:
                title = this.getString(R.string.main_document);
                break;
            case 8:
                title = this.getString(R.string.category_favorite);
                break;
            case 9:
                title = this.getString(R.string.main_sort_pc);
        }

        return title;
    }

    @Override
    public void updateLayoutManager() {
        // There are three setups. categoryTag 0 always gets a grid with listColumns spans;
        // otherwise the file_item_show_type_grid preference chooses a grid with slideshowColumns
        // spans or a plain list with zero margins and no decoration. MenuConstants values are
        // passed to dpToPx as dp.
        if (this.getActivity() != null) {
            CommonUtils.applyLayoutConstants(this.context, this.getActivity().isInMultiWindowMode());
        }

        boolean isGridType = (Boolean)PrefsHelper.getInstance().getValue("file_item_show_type_grid", false);
        FrameLayout.LayoutParams params;
        if (this.categoryTag == 0) {
            params = (FrameLayout.LayoutParams)this.recyclerView.getLayoutParams();
            if (params != null) {
                params.setMarginStart(CommonUtils.dpToPx(this.context, MenuConstants.maxColumns));
                params.setMarginEnd(CommonUtils.dpToPx(this.context, MenuConstants.maxColumns));
                this.recyclerView.setLayoutParams(params);
            }

            // The old decoration is removed before a new one is added, so spacing does not pile up
            // over repeated calls.
            if (this.itemDecoration != null) {
                this.recyclerView.removeItemDecoration(this.itemDecoration);
            }

            this.itemDecoration = new SpacingItemDecoration(CommonUtils.dpToPx(this.context, MenuConstants.gridColumns));
            this.recyclerView.addItemDecoration(this.itemDecoration);
            this.layoutManager = new PromiseGridLayoutManager(this.getActivity(), MenuConstants.listColumns);
            this.recyclerView.setLayoutManager((PromiseGridLayoutManager)this.layoutManager);
        } else if (isGridType) {
            params = (FrameLayout.LayoutParams)this.recyclerView.getLayoutParams();
            if (params != null) {
                params.setMarginStart(CommonUtils.dpToPx(this.context, MenuConstants.wideColumns));
                params.setMarginEnd(CommonUtils.dpToPx(this.context, MenuConstants.wideColumns));
                this.recyclerView.setLayoutParams(params);
            }

            this.layoutManager = new PromiseGridLayoutManager(this.getActivity(), MenuConstants.slideshowColumns);
            this.recyclerView.setLayoutManager((PromiseGridLayoutManager)this.layoutManager);
            if (this.itemDecoration != null) {
                this.recyclerView.removeItemDecoration(this.itemDecoration);
            }

            this.itemDecoration = new SpacingItemDecoration(CommonUtils.dpToPx(this.context, MenuConstants.narrowColumns));
            this.recyclerView.addItemDecoration(this.itemDecoration);
        } else {
            if (this.itemDecoration != null) {
                this.recyclerView.removeItemDecoration(this.itemDecoration);
                this.itemDecoration = null;
            }

            this.recyclerView.setLayoutManager(new PromiseLayoutManager(this.getContext()));
            params = (FrameLayout.LayoutParams)this.recyclerView.getLayoutParams();
            if (params != null) {
                params.setMarginStart(CommonUtils.dpToPx(this.context, 0.0F));
                params.setMarginEnd(CommonUtils.dpToPx(this.context, 0.0F));
                this.recyclerView.setLayoutParams(params);
            }
        }

        // Items of view type -1 fill the whole row; every other item takes the span from
        // getSpanSize2.
        if (this.layoutManager != null) {
            this.layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    return CategoryFilesFragment2.this.getAdapter().getItemViewType(position) == -1 ?
                            CategoryFilesFragment2.this.layoutManager.getSpanCount() :
                            CategoryFilesFragment2.this.getSpanSize2(position);
                }
            });
        }

    }

    @Override
    public void onSelectionChanged(boolean inSelectionMode, ConcurrentHashMap<String, FileInfo> selectedFiles, boolean isAllSelected, boolean multiSelect) {
        // Selection mode sets toolbar mode 1, otherwise mode 7, and a null map counts as zero
        // selected. interactiveMode is updated only while an activity is attached.
        if (this.getActivity() != null) {
            ((FilesActivity) this.getActivity()).hideSearchView();
            ((FilesActivity) this.getActivity()).updateToolbar(inSelectionMode ? 1 : 7, selectedFiles == null ? 0 : selectedFiles.size(), isAllSelected, multiSelect);
            this.interactiveMode = inSelectionMode;
        }

    }

    /**
     * Holds the fragment weakly so queued messages do not keep it alive. A message that arrives
     * after the fragment has been collected is ignored.
     */
    public static class UiHandler extends Handler {
        public WeakReference<CategoryFilesFragment2> fragmentRef;

        public UiHandler(CategoryFilesFragment2 fragment) {
            this.fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (this.fragmentRef.get() != null) {
                CategoryFilesFragment2 fragment = (CategoryFilesFragment2)this.fragmentRef.get();
                // Shows the loading view once the delay has passed without results
                if (msg.what == 1) {
                    fragment.loadingView.setVisibility(0);
                }
            }

        }
    }
}
