/*
 * Shows image files in a grid and lets the user search, select, drag or share them. Files reach
 * the grid through onFilesLoaded, either from the DataHolder cache in initView or from the
 * presenter after refreshList or searchFiles. Each load or search first posts message 1 with an
 * 800 ms delay, and ProgressHandler shows the loading view when it arrives; onFilesLoaded hides
 * that view and removes the pending message, so fast results never show it. Tab colours, tab
 * visibility, the mask and the search panel live in the fragment found by tag
 * "tag_category_image", and several callbacks here keep it in step with selection and search
 * state.
 */
package app.category.ui;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.GridLayoutManager;

import app.browse.CategoryPresenter2;
import app.files.adapter.CategoryImageAdapter;
import app.files.adapter.ItemClickListener;
import app.files.adapter.SelectionListener;
import app.fileops.ShareFilesTask;
import app.filemanager.util.CommonUtils;
import app.filemanager.util.Logger;
import app.filemanager.util.MenuConstants;
import cast.share.CastShareHelper;
import ui.list.SpacingItemDecoration;

import com.obdarel.filemanager.adapter.layoutmanager.PromiseGridLayoutManager;
import com.obdarel.filemanager.model.DataHolder;
import com.obdarel.filemanager.model.FileInfo;
import com.obdarel.filemanager.ui.FilesActivity;
import com.tcl.tct.filemanager.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public class CategoryImageFragment extends CategoryFilesFragment
    implements ItemClickListener, CategoryImageAdapter.OnStatusChangeListener {
    /**
     * Shared by onFilesLoaded, onSearchQueryChanged, onResume and onDestroy, which all clear its
     * queue before scheduling or finishing.
     */
    public ProgressHandler handler = new ProgressHandler(this);

    /**
     * Set in onAttach; stays null if the constructor threw, and both the drag listener and
     * onDestroy check for that.
     */
    public CastShareHelper sourceManager;
    /**
     * Last search text; onResume re-runs it when it is non-empty, and onBackPressed resets it to
     * an empty string.
     */
    public String query;

    @Override
    public void onItemClick(int action, int position) {
        // position must be a valid index into the adapter's current items, or get throws.
        FileInfo item = getAdapter().getItems().get(position);
        CommonUtils.trackFileEvent(context, 0, 1);
        getPresenter().openFile(item);
    }

    @Override
    public void onRefresh() {
        if (getAdapter() != null) {
            // Toggles selection: when every item is already selected it clears the selection,
            // otherwise it selects all; titles are then set from the state after the toggle.
            if (getAdapter().isAllSelected3()) {
                getAdapter().cancelSelection();
            } else {
                getAdapter().selectAll();
            }
            getAdapter().setAllTitles(getAdapter().isAllSelected3());
        }
    }

    @Override
    public void onStatusChanged(boolean isSelectionEnabled,
                                ConcurrentHashMap<String, FileInfo> childLinkCache,
                                boolean isEdit) {
        // Returns before any cast to FilesActivity while the fragment is detached.
        if (getActivity() == null) {
            return;
        }
        ((FilesActivity) getActivity()).hideSearchView();
        ((FilesActivity) getActivity()).updateToolbar(
            (isSelectionEnabled) ? 1 : 6,
            (childLinkCache == null) ? 0 : childLinkCache.size(),
            true,
            isEdit);
        // onResume skips its reload while this is true.
        interactiveMode = isSelectionEnabled;

        if (getActivity() == null) {
            return;
        }
        ImageCategoryFragment categoryFragment = (ImageCategoryFragment) (
            getActivity().getSupportFragmentManager()
                .findFragmentByTag("tag_category_image"));
        if (categoryFragment == null) {
            return;
        }
        // Tab colours are turned off (false) during selection and back on when it ends.
        if (isSelectionEnabled) {
            categoryFragment.updateTabColors(false);
        } else {
            categoryFragment.updateTabColors(true);
        }
    }

    @Override
    public void initView(View view, Bundle savedInstanceState) {
        super.initView(view, savedInstanceState);

        // A cached list is shown right away, before the presenter delivers; that cache is written
        // only at the end of onFilesLoaded for non-search results.
        if (DataHolder.getInstance().getCategoryImageCacheData() != null) {
            onFilesLoaded(DataHolder.getInstance().getCategoryImageCacheData());
        }
        CommonUtils.trackFileEvent(context, 0, 0);
    }

    @Override
    public void setInteractiveMode(boolean mode) {
        if (getAdapter() != null) {
            getAdapter().setInSearchMode(mode);
        }
    }

    @NonNull
    @Override
    public CategoryPresenter2 createPresenter() {
        return new CategoryPresenter2(0);
    }

    @Override
    public CategoryImageAdapter getAdapter() {
        return (CategoryImageAdapter) adapter;
    }

    @Override
    public void onCategoryChanged(int category) {
        if (getActivity() == null) {
            return;
        }
        ((FilesActivity) getActivity()).showCategoryImages(category,
            getAdapter().getSelectedFiles());
        ((FilesActivity) getActivity()).setPendingTitle(getCategoryTitle());
        getAdapter().refresh();
    }

    @Override
    public void onFilesLoaded(List<FileInfo> files) {
        // Hides the loading view and drops the delayed message 1, so the view does not reappear
        // after results have arrived.
        loadingView.setVisibility(View.GONE);
        handler.removeCallbacksAndMessages(null);
        // The adapter is built only on the first load; later loads just replace its items below.
        if (getAdapter() == null) {
            adapter = new CategoryImageAdapter(context, this, this);
            getAdapter().setSelectionListener(new SelectionListener() {
                @Override
                public void onItemsSelected(View view, List<FileInfo> files) {
                    try {
                        // Drags the files when the helper can send; otherwise, when a remote touch
                        // is active, shares them through a task at Integer.MAX_VALUE priority;
                        // with a null helper nothing happens. Remote and runtime errors are logged
                        // and not rethrown.
                        if (sourceManager != null
                            && sourceManager.canSendFile()) {
                            sourceManager.prepareDragFiles(0);
                            CommonUtils.startFileDrag(view, files);
                        } else if (sourceManager != null
                            && sourceManager.isRemoteTouching()) {
                            Logger.errorWithTag("Tablet&Phone",
                                "isRemoteTouching -->true");
                            ShareFilesTask shareFilesTask = new ShareFilesTask(context);
                            shareFilesTask.setFiles(files);
                            shareFilesTask.setCallback(sourceManager);
                            shareFilesTask.host(context);
                            shareFilesTask.priority(Integer.MAX_VALUE);
                            shareFilesTask.execute();
                        }
                    } catch (RemoteException e) {
                        Logger.error("isRemoteTouching error "
                            + e.getMessage());
                    } catch (RuntimeException e) {
                        Logger.error("RuntimeException error "
                            + e.getMessage());
                    }
                }
            });
            if (getActivity() != null) {
                getAdapter().setShowEmptyTips(
                    getActivity().isInMultiWindowMode());
            }
            recyclerView.setAdapter(getAdapter());
        }
        getAdapter().setItems(files);

        ImageCategoryFragment categoryFragment = null;
        if (getActivity() != null) {
            categoryFragment = (ImageCategoryFragment) (
                getActivity().getSupportFragmentManager()
                    .findFragmentByTag("tag_category_image"));
        }

        // Saved state is applied only once, after setItems, and then cleared, so later loads do
        // not restore the old selection again.
        if (savedState != null) {
            interactiveMode = savedState.getBoolean("savedBundleIntercativeMode", false);
            if (interactiveMode) {
                getAdapter().enterSelectionMode();
                ArrayList selectedFiles =
                    savedState.getParcelableArrayList("savedSelectedFiles");
                if (selectedFiles != null && selectedFiles.size() > 0) {
                    getAdapter().selectFiles(selectedFiles);
                }
            }
            if (categoryFragment != null) {
                if (interactiveMode) {
                    categoryFragment.updateTabColors(false);
                } else {
                    categoryFragment.updateTabColors(true);
                }
            }
            savedState = null;
        }
        // With a non-empty query the tab container is hidden and colours follow whether the
        // adapter is searching; with an empty query both return to normal.
        if (categoryFragment != null) {
            if (!TextUtils.isEmpty(query)) {
                categoryFragment.updateTabColors(!getAdapter().isSearching());
                categoryFragment.setTabContainerVisible(false);
            } else {
                categoryFragment.updateTabColors(true);
                categoryFragment.setTabContainerVisible(true);
            }
        }

        // Only non-search results are cached, so the next initView shows the full category and not
        // a filtered list.
        if (getAdapter() != null && !getAdapter().isSearching()) {
            DataHolder.getInstance().setCategoryImageCacheData(files);
        }
    }

    @Override
    public void onDismiss() {
        if (getActivity() == null) {
            return;
        }
        ImageCategoryFragment categoryFragment = (ImageCategoryFragment) (
            getActivity().getSupportFragmentManager()
                .findFragmentByTag("tag_category_image"));
        if (categoryFragment == null) {
            return;
        }
        categoryFragment.onDismiss();
    }

    @Override
    public void onSearchQueryChanged(String query) {
        this.query = query;
        // The previous delayed message is cancelled before a new one is scheduled. Because &&
        // binds tighter than ||, a non-empty query such as "cat" schedules the 800 ms indicator
        // even when the adapter is null.
        handler.removeCallbacksAndMessages(null);
        if (loadingView != null) {
            loadingView.setVisibility(View.GONE);
        }
        if (getAdapter() != null && !TextUtils.isEmpty(getAdapter().getCurrentPath())
            || !TextUtils.isEmpty(query)) {
            handler.sendEmptyMessageDelayed(1, 800);
        }

        // Runs for every query, including an empty one.
        getPresenter().searchFiles(query);
    }

    @Override
    public void updateTopMargin(boolean igonreAppbar) {
        if (loadingView == null) {
            return;
        }
        FrameLayout.LayoutParams params =
            (FrameLayout.LayoutParams) loadingView.getLayoutParams();
        // The top margin is 85 dp when the app bar is ignored and 200 dp otherwise; requestLayout
        // applies the edited params.
        if (igonreAppbar) {
            params.topMargin = CommonUtils.dpToPx(context, 85.0F);
        } else {
            params.topMargin = CommonUtils.dpToPx(context, 200.0F);
        }
        loadingView.requestLayout();
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (getActivity() == null) {
            return;
        }
        ImageCategoryFragment categoryFragment = (ImageCategoryFragment) (
            getActivity().getSupportFragmentManager()
                .findFragmentByTag("tag_category_image"));
        if (categoryFragment == null) {
            return;
        }
        // Registers this fragment as the search panel of the tagged fragment once the activity
        // exists.
        categoryFragment.setSearchPanel(this);
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // If the helper constructor throws, the error is logged and sourceManager keeps its
        // previous value, null on first attach.
        try {
            sourceManager = new CastShareHelper(context);
        } catch (Exception e) {
            Logger.errorWithTag("ImageFragment", "SourceInteractionManager init error: " + e
                .getMessage());
        }
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (getAdapter() != null) {
            // The selection is cleared when the view type reported for 1 is not -1; the layout
            // manager is then rebuilt for the new configuration.
            if (-1 != getAdapter().getViewType(1)) {
                getAdapter().clearSelection();
            }
            updateLayoutManager();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops queued message 1 from being handled after destroy.
        handler.removeCallbacksAndMessages(null);
        if (sourceManager != null) {
            try {
                sourceManager.onDestroy();
            } catch (Exception e) {
                Logger.errorWithTag("ImageFragment", "SourceInteractionManager onDestroy error: "
                    + e.getMessage());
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
    }

    @Override
    public void onResume() {
        super.onResume();
        // Skipped in selection mode. Otherwise it schedules the indicator and reloads the full
        // list, or the stored query; onSearchQueryChanged cancels and reposts the same message.
        if (!interactiveMode) {
            handler.removeCallbacksAndMessages(null);
            handler.sendEmptyMessageDelayed(1, 800);
            if (TextUtils.isEmpty(query)) {
                getPresenter().refreshList();
            } else {
                onSearchQueryChanged(query);
            }
        }
    }

    @Override
    public String getCategoryTitle() {
        return getString(R.string.category_pictures);
    }

    @Override
    public boolean onBackPressed() {
        if (getActivity() == null) {
            return super.onBackPressed();
        }
        ImageCategoryFragment categoryFragment = (ImageCategoryFragment) (
            getActivity().getSupportFragmentManager()
                .findFragmentByTag("tag_category_image"));
        if (categoryFragment == null) {
            return super.onBackPressed();
        }
        // Clearing the query makes the next onResume call refreshList instead of repeating the
        // search.
        query = "";
        categoryFragment.setMaskVisible(false);
        categoryFragment.updateTabColors(true);
        return super.onBackPressed();
    }

    @Override
    public void onEmpty() {

    }

    @Override
    public void updateSearchHint() {
        // ImageCategoryFragment, which holds the search bar of this page, sets the pictures hint.
    }

    @Override
    public void updateLayoutManager() {
        // Called with the multi-window flag before the MenuConstants values below are read for
        // margins, spacing and span count.
        if (getActivity() != null) {
            CommonUtils.applyLayoutConstants(context, getActivity().isInMultiWindowMode());
        }
        FrameLayout.LayoutParams params =
            (FrameLayout.LayoutParams) recyclerView.getLayoutParams();
        if (params != null) {
            params.setMarginStart(
                CommonUtils.dpToPx(context, MenuConstants.maxColumns));
            params.setMarginEnd(CommonUtils.dpToPx(context, MenuConstants.maxColumns));
            recyclerView.setLayoutParams(params);
        }
        // Removes the previous decoration so repeated calls do not stack spacing.
        if (itemDecoration != null) {
            recyclerView.removeItemDecoration(itemDecoration);
        }
        itemDecoration = new SpacingItemDecoration(
            CommonUtils.dpToPx(context, MenuConstants.gridColumns));
        recyclerView.addItemDecoration(itemDecoration);
        // A new layout manager is created on every call, so its span count follows the current
        // MenuConstants.listColumns.
        layoutManager = new PromiseGridLayoutManager(getActivity(), MenuConstants.listColumns);
        recyclerView.setLayoutManager(layoutManager);
        if (layoutManager != null) {
            layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    // View type -1 spans the whole row
                    if (getAdapter().getItemViewType(position) == -1) {
                        // Items whose view type is -1 fill the whole row; all others take their
                        // span from getSpanSize2.
                        return layoutManager.getSpanCount();
                    }

                    return getSpanSize2(position);
                }
            });
        }
    }

    /**
     * Shows the loading view when message 1 arrives.
     */
    public static class ProgressHandler extends Handler {
        /**
         * A weak reference, so a queued message does not keep a destroyed fragment reachable.
         */
        public WeakReference<CategoryImageFragment> fragment;

        public ProgressHandler(CategoryImageFragment fragment) {
            this.fragment = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Messages that arrive after the fragment has been collected are ignored.
            if (fragment.get() == null) {
                return;
            }
            CategoryImageFragment imageFragment = fragment.get();
            switch (msg.what) {
                case 1:
                    if (imageFragment != null && imageFragment.loadingView != null) {
                        imageFragment.loadingView.setVisibility(View.VISIBLE);
                    }
                    break;
            }
        }
    }
}
