/*
 * Declares the calls a category list's presenter makes on its view: loaded files or the empty
 * state, list or grid layout, title, search hint and query, category changes and back handling,
 * plus the adapter as a SelectionController.
 */
package app.browse;

import app.base.ContextProvider;
import app.files.adapter.SelectionController;

import com.obdarel.filemanager.model.FileInfo;

import java.util.List;

/**
 * A category list (files or pictures) that CategoryPresenter2 fills and updates.
 */
public interface CategoryView2 extends ContextProvider {
    SelectionController getAdapter();

    void onFilesLoaded(List<FileInfo> files);

    void updateTitle();

    void onEmpty();

    void showListMode();

    void showGridMode();

    void onCategoryChanged(int category);

    boolean onBackPressed();

    void onSearchQueryChanged(String query);

    void updateTopMargin(boolean hasTopPadding);

    void updateSearchHint();

    String getCategoryTitle();

    void updateLayoutManager();
}
