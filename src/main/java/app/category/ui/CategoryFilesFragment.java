/*
 * Abstract base for category file lists. It wires the list, a loading spinner and a clickable
 * mask, and forwards menu, delete and share actions to the CategoryContract presenter. Back
 * handling goes through isAlive: in interactive mode it leaves that mode, refreshes the adapter
 * and updates the title. Otherwise onBackPressed first closes an active search, and only when no
 * search is active does the base class decide. Grid or list choice is written to preferences
 * before the layout manager is rebuilt, and the presenter's refresh timer runs between onResume
 * and onPause.
 */
package app.category.ui;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.ListPopupWindow;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.base.BaseFragment;
import app.base.ViewActions;
import app.browse.CategoryContract;
import app.browse.CategoryView2;
import app.files.adapter.SelectionController;
import app.filemanager.util.CommonUtils;
import app.filemanager.util.DataHubReporter;
import app.filemanager.util.MenuConstants;
import app.filemanager.util.PrefsHelper;
import ui.list.SpacingItemDecoration;

import com.obdarel.filemanager.ui.FilesActivity;
import com.tcl.tct.filemanager.R;

public abstract class CategoryFilesFragment extends BaseFragment<CategoryContract> implements CategoryView2, View.OnClickListener, ViewActions {

    public RecyclerView recyclerView;
    public SelectionController adapter;
    public GridLayoutManager layoutManager;
    public SpacingItemDecoration itemDecoration;
    public ProgressBar loadingView;
    public View maskView;
    public Bundle savedState;
    /**
     * Stays -1 when there are no arguments. When there are arguments without the key, initView
     * sets it to 1.
     */
    public int categoryTag = -1;
    /**
     * Read by isAlive to decide what back does, and written to the saved state bundle.
     */
    public boolean interactiveMode = false;

    @Override
    public int getLayoutId() {
        return R.layout.fragment_category_files;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void initView(View view, Bundle savedInstanceState) {
        if (getArguments() != null) {
            categoryTag = getArguments().getInt("categoryFilesLoadTag", 1);
        }
        updateTitle();
        recyclerView = view.findViewById(R.id.category_files_rv);
        loadingView = view.findViewById(R.id.category_files_loadingView);
        maskView = view.findViewById(R.id.category_files_mask);
        maskView.setOnClickListener(this);
        updateLayoutManager();
        if (getActivity() != null) {
            updateTopMargin(getActivity().isInMultiWindowMode());
        }
        recyclerView.setHasFixedSize(true);
        // While a search is active and FilesActivity reports the keyboard shown, any touch on the
        // list hides the keyboard. Returning false lets scrolling and item clicks go on as normal.
        // The casts require the host activity to be a FilesActivity.
        recyclerView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (getAdapter() != null && getAdapter().isSearching()
                        && getActivity() != null && ((FilesActivity) getActivity()).isKeyboardShown()) {
                    ((FilesActivity) getActivity()).hideKeyboard();
                }
                return false;
            }
        });
        CommonUtils.trackFileEvent(context, categoryTag, 0);
    }

    public void dismissPopupWindow() {
        if (getPresenter() != null) {
            ListPopupWindow popupWindow = getPresenter().getPopupWindow();
            if (popupWindow != null) {
                popupWindow.dismiss();
            }
        }
    }

    public void setMaskVisible(boolean visible) {
        maskView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Returns MenuConstants.listColumns for positions the adapter marks with isTitle, so with 3
     * columns such a row fills the whole width. It returns 1 for every other position, and also
     * when there is no adapter.
     */
    public int getSpanSize2(int position) {
        // A selected item spans MenuConstants.listColumns columns. Every other item takes one.
        return this.getAdapter() != null && this.getAdapter().isTitle(position) ? MenuConstants.listColumns : 1;
    }

    @Override
    public void showGridMode() {
        // The mode is stored before updateLayoutManager runs, so the rebuilt manager follows the
        // new choice.
        PrefsHelper.getInstance().putValue("file_item_show_type_grid", true);
        updateLayoutManager();
        // A partial selection is cleared on a mode switch. A full selection is kept.
        if (getAdapter() != null && !getAdapter().isAllSelected()) {
            getAdapter().clearSelection();
        }
        // Only the switch to grid is reported, not the switch back to list.
        DataHubReporter.getInstance(context).recordTransferEvent(1, "FM_Change_GridView");
    }

    @Override
    public void showListMode() {
        PrefsHelper.getInstance().putValue("file_item_show_type_grid", false);
        updateLayoutManager();
        if (getAdapter() != null && !getAdapter().isAllSelected()) {
            getAdapter().clearSelection();
        }
    }

    @Override
    public void updateTitle() {
        // Nothing happens while detached. Otherwise search mode takes precedence over showing the
        // category title as the path text.
        if (getActivity() != null) {
            if (getAdapter() != null && getAdapter().isSearching()) {
                ((FilesActivity) getActivity()).enterSearchMode();
            } else {
                ((FilesActivity) getActivity()).setPathText(getCategoryTitle());
            }
        }
    }

    @Override
    public void onItemClick(View view) {
        getPresenter().showPopupMenu(view);
    }

    @Override
    public void onLoad() {
        // Runs the same logic as a back press.
        isAlive();
    }

    @Override
    public void onSelect() {
        getPresenter().confirmDelete();
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Keeps the restored bundle. When the fragment is recreated, the presenter reattaches its
        // dialogs.
        this.savedState = savedInstanceState;
        if (savedInstanceState != null) {
            getPresenter().reattachDialogs();
        }
        updateSearchHint();
    }

    @Override
    public void onClick(View v) {
        // Tapping the mask hides the keyboard and then runs the back logic, which for example ends
        // an active search.
        if (v.getId() == R.id.category_files_mask) {
            if (getActivity() != null) {
                ((FilesActivity) getActivity()).hideKeyboard();
            }
            isAlive();
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getPresenter().start();
    }

    @Override
    public void onMultiWindowModeChanged(boolean isInMultiWindowMode) {
        super.onMultiWindowModeChanged(isInMultiWindowMode);
        updateTopMargin(isInMultiWindowMode);
    }

    @Override
    public void onPause() {
        super.onPause();
        getPresenter().stopRefreshTimer();
    }

    @Override
    public void onResume() {
        super.onResume();
        getPresenter().startRefreshTimer();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle bundle) {
        // The key is used exactly as spelled, so any restore code must read the same string.
        // Selected files are saved only when an adapter exists.
        bundle.putBoolean("savedBundleIntercativeMode", interactiveMode);
        if (getAdapter() != null) {
            bundle.putParcelableArrayList("savedSelectedFiles", getAdapter().getSelectedFiles());
        }
        super.onSaveInstanceState(bundle);
    }

    /**
     * Example: when interactiveMode is true, back switches it off, refreshes the list and title,
     * and returns true. When it is false, an active search is closed first. Only with no search
     * does the base class decide.
     */
    @Override
    public boolean isAlive() {
        if (!this.interactiveMode) {
            if (this.onBackPressed()) {
                return true;
            }
            return super.isAlive();
        } else {
            this.interactiveMode = false;
            this.getAdapter().refresh();
            this.updateTitle();
            return true;
        }
    }

    @Override
    public boolean onBackPressed() {
        if (getAdapter() != null && getAdapter().isSearching()) {
            if (getActivity() != null) {
                ((FilesActivity) getActivity()).hideSearchView();
                ((FilesActivity) getActivity()).setSearchButtonVisible(true);
            }
            boolean haveSearchWord = false;
            // With no activity the code cannot read the keyword, so it is treated as present. With
            // a non-empty keyword the query is reset to "" so the full list returns.
            if (getActivity() == null || !TextUtils.isEmpty(((FilesActivity) getActivity()).getSearchKeyword())) {
                haveSearchWord = true;
            }
            if (haveSearchWord) {
                onSearchQueryChanged("");
            }
            setInteractiveMode(false);
            updateTitle();
            // Returning true tells the caller that back was consumed by closing the search.
            return true;
        } else {
            return false;
        }
    }

    /**
     * Called with false when a search is closed.
     */
    public abstract void setInteractiveMode(boolean enabled);

    @Override
    public void onClear() {
        // onClear starts sharing through the presenter.
        getPresenter().shareFiles();
    }
}
