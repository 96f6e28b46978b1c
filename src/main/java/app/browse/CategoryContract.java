package app.browse;

import android.view.View;

import androidx.appcompat.widget.ListPopupWindow;

import app.base.Presenter;

import com.obdarel.filemanager.model.FileInfo;

/**
 * The category list's logic: loading, search, the more menu and the selection's toolbar actions.
 */
public interface CategoryContract extends Presenter<CategoryView2> {
    ListPopupWindow getPopupWindow();

    void showPopupMenu(View anchorView);

    void confirmDelete();

    void reattachDialogs();

    void stopRefreshTimer();

    void startRefreshTimer();

    void shareFiles();

    void refreshList();

    void openFile(FileInfo fileInfo);

    void searchFiles(String query);
}
