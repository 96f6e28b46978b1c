/*
 * Declares what a file list screen must offer its presenter: title, items, footer, empty and
 * progress states, sort type and selection count, plus access to its adapter and popup dismissal.
 */
package app.browse;

import app.base.ContextProvider;
import app.files.adapter.FileListAdapter2;

import com.obdarel.filemanager.model.FileInfo;

import java.util.List;

public interface FileListView extends ContextProvider {

    void showFooter();

    void showTitle(String title);

    void showEmptyView();

    void hideEmptyView();

    void showProgress();

    void hideProgress();

    void showItems(List<FileInfo> fileInfos);

    void setSortType(int sortType);

    FileListAdapter2 getAdapter();

    void setSelectedCount(int selectedCount);

    void dismissPopup();

    void refreshView();

    int getSelectedCount();
}
