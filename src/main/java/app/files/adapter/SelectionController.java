package app.files.adapter;

import com.obdarel.filemanager.model.FileInfo;

import java.util.ArrayList;

/**
 * Selection, navigation and search state offered by a file list. isTitle takes an item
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

    boolean hasDrmSelected();

    boolean isSelectionMode();

    boolean isTitle(int position);

    void setSelectionListener(SelectionListener listener);
}
