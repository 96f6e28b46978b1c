package app.files.adapter;

import com.obdarel.filemanager.model.FileInfo;

import java.util.ArrayList;

/**
 * Selection, navigation and search state offered by a file list. isItemSelected takes an item
 * position.
 */
public interface SelectionController {
    ArrayList<FileInfo> getSelectedFiles();

    String getCurrentPath();

    boolean isAllSelected();

    void clearSelection();

    void selectAll();

    void cancelSelection();

    void setSelectionMode(boolean mode);

    void refresh();

    void navigateTo(String path);

    boolean isSearching();

    boolean isEditable();

    boolean isSelectionMode();

    boolean isItemSelected(int position);

    void setSelectionListener(SelectionListener listener);
}
