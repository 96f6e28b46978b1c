/*
 * Drives the storage browser. setCurrentPath stores the folder and starts a ListTask whose result
 * is shown only if that folder is still current. Menu picks go through handleMenuAction, which
 * opens sort, edit or confirm dialogs, hands copy, move, compress and extract to the view through
 * setSortType, or starts a FileOperationTask. Dialog buttons reach two shared listeners, which
 * start tasks through runTask. The task calls back through TaskListener, where onProgress,
 * onStarted, onFinished and onStateChanged manage the progress dialog and list the folder again.
 * start must run first, as it sets context.
 */
package app.browse;

import android.content.Context;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.ListPopupWindow;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import app.activity.DrmManager;
import app.base.ViewPresenter;
import app.dialog.BaseDialog;
import app.dialog.DetailDialog;
import app.dialog.EditDialog;
import app.dialog.ProgressDialog;
import app.dialog.SortDialog;
import app.fileops.FileOpParams;
import app.fileops.FileOpResult;
import app.fileops.FileOperationTask;
import app.fileops.TaskListener;
import app.files.adapter.FileListAdapter2;
import app.filemanager.util.DataHubReporter;
import app.filemanager.util.FileInfoComparator;
import app.filemanager.util.FilePopupMenu;
import app.filemanager.util.FileUtils;
import app.filemanager.util.PopupMenuBuilder;
import app.filemanager.util.PrefsHelper;
import app.filemanager.util.ToastHelper;

import com.obdarel.filemanager.model.DataHolder;
import com.obdarel.filemanager.model.FileInfo;
import com.obdarel.filemanager.task.ProgressInfo;
import com.obdarel.filemanager.task.UITask;
import com.tcl.tct.filemanager.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The storage browser's logic: lists the current folder off the UI thread, runs the more menu and
 * the selection's toolbar actions, and the paste, compress and extract that the picker hands back.
 */
public class FileListPresenter2 extends ViewPresenter<FileListView> implements FileListPresenter, TaskListener {

    /**
     * Set in start from the view; most entry points return early while it is null.
     */
    public Context context;
    /**
     * The folder on screen; each ListTask result is compared against it.
     */
    public String currentPath;
    // Name of a pasted or created entry that the list scrolls to once it has been listed again.
    public String pendingName;
    public ListPopupWindow popupWindow;
    /**
     * Kept in a field because the click listener maps positions through whichever menu it holds at
     * click time.
     */
    public FilePopupMenu filePopupMenu;
    /**
     * The last task started; the progress dialog's cancel and onProgress act on this one only.
     */
    public FileOperationTask task;
    /**
     * Made on the first progress report and set to null in onStarted, so the next operation builds
     * a fresh dialog.
     */
    public ProgressDialog progressDialog;
    /**
     * Both listeners are made once and shared by every dialog, so clearSelection can hand the same
     * instances to restored dialogs.
     */
    public BaseDialog.ButtonListener dialogListener;
    public EditDialog.ConfirmListener editListener;

    @Override
    public void start() {
        super.start();
        context = getView().getContext();
    }

    @Override
    public void setCurrentPath(String path) {
        currentPath = path;
        // An empty path is stored but lists nothing.
        refreshList();
    }

    @Override
    public void refreshList() {
        // Without a view or a folder, nothing is listed and no task starts.
        if (!hasView() || TextUtils.isEmpty(currentPath)) {
            return;
        }
        // Untagged: the tag executor keeps one waiting task per tag and drops later ones, which
        // could drop the folder opened last; a stale listing is ignored in onPostExecute instead.
        ListTask listTask = new ListTask();
        listTask.host(context);
        listTask.priority(Integer.MAX_VALUE);
        listTask.execute(currentPath);
    }

    @Override
    public void reloadData() {
        refreshList();
    }

    /**
     * Lists one folder: hidden entries only when "file_is_show_hide" is set, in the order of
     * "file_sort_type" (SortDialog), folders first.
     */
    public class ListTask extends UITask<String, Void, List<FileInfo>> {
        public String path;

        @Override
        public List<FileInfo> doInBackground(String... params) {
            // Saved on the task so that onPostExecute can tell whether the folder is still
            // current.
            path = params[0];
            List<FileInfo> fileList = new ArrayList<>();
            File[] files = new File(path).listFiles();
            // listFiles gives null for a missing, unreadable or non-folder path; the result is
            // then an empty list.
            if (files == null) {
                return fileList;
            }
            // Read once per listing; a change takes effect on the next refreshList.
            boolean isShowHide = (boolean) PrefsHelper.getInstance().getValue("file_is_show_hide", false);
            for (File f : files) {
                FileInfo fileInfo = FileInfo.obtain(f);
                if (fileInfo.isHideFile && !isShowHide) {
                    continue;
                }
                // The DRM check runs on the worker thread for every entry that is kept.
                fileInfo.isDrm = DrmManager.getInstance().isDrmFile(f.getAbsolutePath());
                fileList.add(fileInfo);
            }
            // Sort type 1 is used while no preference is stored.
            Collections.sort(fileList, FileInfoComparator.withSortType((int) PrefsHelper.getInstance().getValue("file_sort_type", 1)));
            return fileList;
        }

        @Override
        public void onPostExecute(List<FileInfo> result) {
            super.onPostExecute(result);
            // A folder left while it was being listed is not shown.
            if (getView() == null || !TextUtils.equals(path, currentPath)) {
                return;
            }
            // showFooter follows every listing that is shown, empty ones included.
            getView().showItems(result);
            getView().showFooter();
            // The pending name is used by one listing only, then cleared.
            if (!TextUtils.isEmpty(pendingName)) {
                getView().showTitle(pendingName);
                pendingName = null;
            }
        }
    }

    @Override
    public void openFile(FileInfo fileInfo) {
        if (getView() == null || getView().getContext() == null) {
            return;
        }
        // Only a false result from canOpenFile is handled here, with a toast.
        if (!FileUtils.canOpenFile(fileInfo, getView().getContext())) {
            ToastHelper.getInstance().showResource(R.string.msg_unable_open_file_in_app);
        }
    }

    @Override
    public ListPopupWindow getPopupWindow() {
        return popupWindow;
    }

    @Override
    public void showPopupMenu(View anchorView) {
        if (getView() == null || context == null || getView().getAdapter() == null) {
            return;
        }
        FileListAdapter2 adapter = getView().getAdapter();
        filePopupMenu = new FilePopupMenu();
        // The items depend on the adapter's mode, the current selection and whether that selection
        // holds a DRM file.
        String[] items = filePopupMenu.buildMenuItems(context, adapter.getMode(), adapter.getSelectedList(), adapter.hasSelectedDrm());
        PopupMenuBuilder builder = PopupMenuBuilder.create(context);
        builder.setAnchorView(anchorView);
        builder.useTextLayout();
        // Alignment, display mode and the copy/move filter come from the adapter's selection and
        // the menu's counts.
        builder.setHorizontalAlign(adapter.isAllSelected());
        builder.setDisplayMode(filePopupMenu.getSelectedCount());
        builder.setFilterCopyMove(filePopupMenu.isSpecialFolder());
        builder.setItems(items);
        builder.setListener(new PopupMenuBuilder.OnItemSelectedListener() {
            @Override
            public void onItemSelected(int position) {
                // The popup can outlive the view, so the state is checked again on each click.
                if (getView() == null || context == null) {
                    return;
                }
                // The position is turned into a menu value by filePopupMenu, then dispatched.
                handleMenuAction(filePopupMenu.getEntryValue(position));
            }
        });
        popupWindow = builder.show(true);
    }

    /**
     * Maps a value of FilePopupMenu to its action; unknown values are ignored.
     */
    public void handleMenuAction(int menuId) {
        // Read before the switch; cases 12, 13 and 16 use its first element, so they need a
        // non-empty selection.
        List<FileInfo> selected = getView().getAdapter().getSelectedList();
        switch (menuId) {
            case 1:
                showSortDialog();
                break;
            case 2:
                DataHubReporter.getInstance(context).recordTransferEvent(1, "FM_Change_GridView");
                // Records the FM_Change_GridView event and has the view redraw itself.
                getView().refreshView();
                break;
            case 3:
                getView().showProgress();
                break;
            case 4:
                showEditDialog(4, "");
                break;
            case 5:
            case 6:
                // 5 shows hidden files and 6 hides them again; the listing reads the preference.
                PrefsHelper.getInstance().putValue("file_is_show_hide", menuId == 5);
                refreshList();
                break;
            case 9:
                DataHubReporter.getInstance(context).recordTransferEvent(1, "FM_Click_Move");
                // Move and copy hand 3 and 2 to the view's setSortType; the paste itself returns
                // through showFilesWithMode.
                getView().setSortType(3);
                break;
            case 10:
                DataHubReporter.getInstance(context).recordTransferEvent(1, "FM_Click_Copy");
                getView().setSortType(2);
                break;
            case 12:
                // A single file proposes its base name; several files propose the archives
                // category name.
                showEditDialog(12, selected.size() == 1 ? FileUtils.getBaseName(selected.get(0).filePath)
                        : context.getResources().getString(R.string.category_archives));
                break;
            case 13: {
                BaseDialog dialog = new BaseDialog();
                dialog.setStartTextRes(R.string.cancel);
                dialog.setEndTextRes(R.string.extract);
                dialog.setTitleRes(R.string.extract);
                dialog.setOperationType(13);
                // The message names the first selected file as the archive.
                dialog.setMessage(String.format(context.getResources().getString(R.string.extract_content), selected.get(0).fileName));
                dialog.setButtonListener(1, getDialogListener());
                dialog.setButtonListener(3, getDialogListener());
                // Shares the tag "tag_delete" with the delete and rename confirms, which is where
                // clearSelection looks when it reattaches the listener.
                BaseDialog.showIfNotAdded(dialog, getFragmentManager(), "tag_delete");
                break;
            }
            case 14:
            case 15:
                // Favourites (14) and details (15) run without a dialog; onStarted shows their
                // outcome.
                runTask(new FileOpParams(menuId, selected));
                break;
            case 16:
                showEditDialog(16, FileUtils.getFileName(selected.get(0).filePath));
                break;
            case 18:
                FileUtils.addShortcuts(selected, context);
                // Selection mode ends once the shortcuts call returns.
                getView().getAdapter().exitSelectionMode();
                break;
            default:
                break;
        }
    }

    public FragmentManager getFragmentManager() {
        // The view must be a Fragment; any other view throws ClassCastException here.
        return ((Fragment) getView()).getFragmentManager();
    }

    public void runTask(FileOpParams params) {
        // Each call makes a new task with this presenter as its listener and replaces the task
        // reference, so a cancel reaches only the newest task.
        task = new FileOperationTask(context, this);
        task.host(context);
        task.priority(Integer.MAX_VALUE);
        task.execute(params);
    }

    public void showSortDialog() {
        SortDialog sortDialog = new SortDialog();
        sortDialog.setOnSortListener(new SortDialog.OnSortListener() {
            @Override
            public void onSortSelected(int position) {
                // The next ListTask reads the new order from the preference; the position is not
                // used.
                refreshList();
            }
        });
        sortDialog.show(getFragmentManager());
    }

    public void showEditDialog(int mode, String initialText) {
        EditDialog dialog = new EditDialog();
        // onConfirm branches on modes 4, 12 and 16, the values showEditDialog is called with.
        dialog.configureMode(mode);
        dialog.setInitialText(initialText);
        dialog.setListener(1, getEditListener());
        dialog.setListener(3, getEditListener());
        BaseDialog.showIfNotAdded(dialog, getFragmentManager(), "tag_edit");
    }

    public EditDialog.ConfirmListener getEditListener() {
        if (editListener == null) {
            editListener = new EditDialog.ConfirmListener() {
                @Override
                public void onConfirm(int which, int mode, String newName, boolean hasExtension, boolean isHidden) {
                    // Only the confirming button (3) goes on.
                    if (which != 3 || getView() == null) {
                        return;
                    }
                    if (mode == 4) {
                        // A new folder: message is its name and title its parent.
                        pendingName = newName;
                        runTask(new FileOpParams(4, currentPath, newName));
                    } else if (mode == 12) {
                        DataHubReporter.getInstance(context).recordTransferEvent(1, "FM_Compress_Confirm");
                        // The name waits in DataHolder until updateFiles reads it back;
                        // setSortType(4) hands the rest to the view.
                        DataHolder.getInstance().setCompressFileName(newName);
                        getView().setSortType(4);
                    } else if (mode == 16) {
                        // A changed extension is confirmed once more; that dialog runs the rename.
                        if (hasExtension) {
                            BaseDialog dialog = new BaseDialog();
                            dialog.setStartTextRes(R.string.cancel);
                            dialog.setEndTextRes(R.string.ok);
                            dialog.setTitleRes(R.string.confirm_rename);
                            dialog.setMessageRes(R.string.msg_rename_ext);
                            // The payload carries the new name to the operation 16 branch of the
                            // dialog listener.
                            dialog.setPayload(newName);
                            dialog.setOperationType(16);
                            dialog.setButtonListener(1, getDialogListener());
                            dialog.setButtonListener(3, getDialogListener());
                            BaseDialog.showIfNotAdded(dialog, getFragmentManager(), "tag_delete");
                        } else {
                            // Without an extension change, the rename starts at once and the new
                            // name is kept for the next listing.
                            pendingName = newName;
                            runTask(new FileOpParams(16, getView().getAdapter().getSelectedList(), newName));
                        }
                    }
                }
            };
        }
        return editListener;
    }

    public BaseDialog.ButtonListener getDialogListener() {
        if (dialogListener == null) {
            dialogListener = new BaseDialog.ButtonListener() {
                @Override
                public <T> void onButtonClick(BaseDialog dialog, int which, int operation, T payload) {
                    // 1 cancels, 3 confirms; 2 is the progress dialog's cancel, which stops the task.
                    if (which == 2) {
                        if (task != null) {
                            // Only the current task is cancelled; the dialog is not dismissed
                            // here.
                            task.cancel(true);
                        }
                        return;
                    }
                    // Every other button closes the dialog, the cancel button (1) included, before
                    // the confirm check.
                    if (dialog != null && dialog.getDialog() != null) {
                        dialog.getDialog().dismiss();
                    }
                    if (which != 3 || getView() == null) {
                        return;
                    }
                    if (operation == 11) {
                        // The selection at confirm time is deleted, and selection mode ends while
                        // the task still runs.
                        runTask(new FileOpParams(11, getView().getAdapter().getSelectedList()));
                        getView().getAdapter().exitSelectionMode();
                    } else if (operation == 13) {
                        // Confirming an extract only hands 5 to the view; the extraction itself
                        // starts in showFiles.
                        getView().setSortType(5);
                    } else if (operation == 16) {
                        pendingName = (String) payload;
                        runTask(new FileOpParams(16, getView().getAdapter().getSelectedList(), (String) payload));
                    }
                }
            };
        }
        return dialogListener;
    }

    /**
     * The delete button: asks first, then deletes the selection.
     */
    @Override
    public void onBackPressed() {
        if (getView() == null || context == null) {
            return;
        }
        List<FileInfo> selected = getView().getAdapter().getSelectedList();
        String msg;
        if (selected.size() == 1) {
            String title = selected.get(0).fileName;
            // An empty display name falls back to the name taken from the path.
            if (TextUtils.isEmpty(title)) {
                title = FileUtils.getFileName(selected.get(0).filePath);
            }
            SpannableString fileTitle = new SpannableString(title);
            fileTitle.setSpan(new StyleSpan(3), 0, title.length(), 33);
            msg = context.getResources().getString(R.string.delete_content) + " " + fileTitle + "?";
        } else {
            // Several selected files share one generic message.
            msg = context.getResources().getString(R.string.multi_alert_delete_message);
        }
        BaseDialog dialog = new BaseDialog();
        dialog.setStartTextRes(R.string.cancel);
        dialog.setEndTextRes(R.string.delete);
        dialog.setMessage(msg);
        // Operation 11 routes the confirm to the delete branch of the dialog listener.
        dialog.setOperationType(11);
        dialog.setButtonListener(1, getDialogListener());
        dialog.setButtonListener(3, getDialogListener());
        BaseDialog.showIfNotAdded(dialog, getFragmentManager(), "tag_delete");
    }

    /**
     * The share button: shares the selection and leaves selection mode.
     */
    @Override
    public void exitSelectionMode() {
        if (getView() == null || context == null) {
            return;
        }
        DataHubReporter.getInstance(context).recordTransferEvent(1, "FM_Click_Share");
        // The context from start must be an AppCompatActivity for the share.
        FileUtils.shareFiles((AppCompatActivity) context, getView().getAdapter().getSelectedList());
        getView().getAdapter().exitSelectionMode();
    }

    /**
     * After the fragment is recreated, the restored dialogs get their listeners again.
     */
    @Override
    public void clearSelection() {
        if (getView() == null || getFragmentManager() == null) {
            return;
        }
        FragmentManager fm = getFragmentManager();
        // Each lookup may return null when that dialog is not showing.
        BaseDialog baseDialog = (BaseDialog) fm.findFragmentByTag("tag_delete");
        if (baseDialog != null) {
            baseDialog.setButtonListener(1, getDialogListener());
            baseDialog.setButtonListener(3, getDialogListener());
        }
        EditDialog editDialog = (EditDialog) fm.findFragmentByTag("tag_edit");
        if (editDialog != null) {
            editDialog.setListener(1, getEditListener());
            editDialog.setListener(3, getEditListener());
        }
        SortDialog sortDialog = (SortDialog) fm.findFragmentByTag("sort_dialog_tag");
        if (sortDialog != null) {
            // A restored sort dialog gets a new listener that lists the folder again.
            sortDialog.setOnSortListener(new SortDialog.OnSortListener() {
                @Override
                public void onSortSelected(int position) {
                    refreshList();
                }
            });
        }
    }

    /**
     * Copy (10) or move (9) into path; hasName keeps the flag the picker set when it dropped the
     * target folder itself from the files.
     */
    @Override
    public void showFilesWithMode(String path, List<FileInfo> infos, boolean isCut, boolean hasName, boolean crossStorage) {
        if (infos == null || infos.isEmpty()) {
            return;
        }
        // The first file's name becomes the pending name for the next listing.
        pendingName = infos.get(0).fileName;
        // isCut selects move (9); otherwise the operation is copy (10).
        runTask(new FileOpParams(isCut ? 9 : 10, path, infos, hasName));
    }

    /**
     * Compresses the files into path under the name the edit dialog put in DataHolder.
     */
    @Override
    public void updateFiles(String path, List<FileInfo> infos) {
        // If no name was confirmed through the edit dialog, whatever DataHolder holds is used.
        runTask(new FileOpParams(12, path, DataHolder.getInstance().getCompressFileName(), infos));
    }

    /**
     * Extracts the archive into path.
     */
    @Override
    public void showFiles(String path, List<FileInfo> infos) {
        runTask(new FileOpParams(13, path, infos));
    }

    @Override
    public void onProgress(ProgressInfo progressInfo) {
        // Reports that arrive after a cancel are dropped so that the dialog does not reopen.
        if (!hasView() || task == null || task.isCancelled()) {
            return;
        }
        if (progressDialog == null) {
            ProgressDialog dialog = new ProgressDialog();
            dialog.setMiddleTextRes(R.string.cancel);
            // Its only button, the middle cancel, sends which 2 to the dialog listener, which
            // cancels the task.
            dialog.setButtonListener(2, getDialogListener());
            progressDialog = dialog;
        }
        // Called on every report, each time under the same tag.
        progressDialog.showProgress(progressInfo, getFragmentManager(), "tag_progress");
    }

    /**
     * A finished operation: the folder is listed again, and details open their dialog.
     */
    @Override
    public void onStarted(FileOpResult result) {
        if (!hasView()) {
            return;
        }
        BaseDialog.dismissByTag(getFragmentManager(), "tag_progress");
        progressDialog = null;
        switch (result.getType()) {
            case 15: {
                // Details open in a dialog over the result's files, and selection mode ends.
                DetailDialog dialog = new DetailDialog();
                dialog.setDetails(result.getDetails());
                dialog.setSourceFiles(result.getFiles());
                dialog.showDialog(getFragmentManager());
                getView().getAdapter().exitSelectionMode();
                break;
            }
            case 14:
                // Favourites report success with a toast and leave the list as it is.
                ToastHelper.getInstance().showResource(R.string.main_save_favourites_success);
                getView().getAdapter().exitSelectionMode();
                break;
            case 11:
                // Code -25 shows the failure text and any other code shows the deleted text; the
                // list refreshes in both cases, and selection mode already ended at confirm.
                ToastHelper.getInstance().showResource(result.getCode() == -25 ? R.string.operation_fail : R.string.deleted);
                refreshList();
                break;
            default:
                // Other types, such as copy, move, rename or new folder, end selection mode and
                // list the folder again.
                getView().getAdapter().exitSelectionMode();
                refreshList();
                break;
        }
    }

    /**
     * An error; the task may report it from its worker thread.
     */
    @Override
    public void onFinished(final FileOpResult result) {
        // Both the view and its activity are needed to reach the UI thread.
        if (!hasView() || ((Fragment) getView()).getActivity() == null) {
            return;
        }
        ((Fragment) getView()).getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // This runs on the UI thread; hasView is checked again because the view can go
                // before this runs.
                if (!hasView()) {
                    return;
                }
                BaseDialog.dismissByTag(getFragmentManager(), "tag_progress");
                // Cleared so that a failed name is not used by the next listing.
                pendingName = null;
                // -4 with a name shows that name as already existing, -25 shows a failure, and any
                // other code only closes the progress dialog.
                if (result.getCode() == -4 && !TextUtils.isEmpty(result.getText())) {
                    ToastHelper.getInstance().showText(String.format(context.getString(R.string.already_exists), result.getText()));
                } else if (result.getCode() == -25) {
                    ToastHelper.getInstance().showResource(R.string.operation_fail);
                }
            }
        });
    }

    @Override
    public void onStateChanged(int state) {
        // The state value is not read: the progress dialog closes and the folder is listed again
        // for any state.
        if (!hasView()) {
            return;
        }
        // A cancelled operation may have done part of its work.
        BaseDialog.dismissByTag(getFragmentManager(), "tag_progress");
        refreshList();
    }
}
