/*
 * Declares what a presenter for a file list screen offers its FileListView: setting the current
 * path, pushing file lists with display and refresh options, handling back presses, opening files,
 * managing selection and exposing a popup menu.
 */
package app.browse;

import android.view.View;

import androidx.appcompat.widget.ListPopupWindow;

import app.base.Presenter;

import com.obdarel.filemanager.model.FileInfo;

import java.util.List;

public interface FileListPresenter extends Presenter<FileListView> {
    void setCurrentPath(String path);

    void showFiles(String title, List<FileInfo> files);

    void updateFiles(String currentPath, List<FileInfo> infos);

    void showFilesWithMode(String path, List<FileInfo> infos, boolean clearSelectionHelper, boolean showFooter, boolean refresh);

    void refreshList();

    void showPopupMenu(View btnLeft);

    void onBackPressed();

    void reloadData();

    void openFile(FileInfo fileInfo);

    void clearSelection();

    void exitSelectionMode();

    ListPopupWindow getPopupWindow();
}
