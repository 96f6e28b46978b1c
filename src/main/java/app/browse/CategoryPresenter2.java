/*
 * Presenter for a screen that lists the files of one category. It loads the list through a
 * FileListLoader, keeps the last loaded list in fileList and searches it on a background UITask.
 * It also runs delete, rename, favourite, unfavourite and detail operations through
 * FileOperationTask. Results come back through the TaskListener callbacks, which refresh the view,
 * dismiss the progress dialog and show toasts. start() must run first because it creates the
 * loader, context and uiHandler that the rest relies on. While a rename reloads the list, a
 * delayed handler message raises a loading dialog, and onFileListLoaded cancels or dismisses it.
 */
package app.browse;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.ListPopupWindow;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import app.base.ViewPresenter;
import app.dialog.BaseDialog;
import app.dialog.DetailDialog;
import app.dialog.EditDialog;
import app.dialog.LoadingDialog;
import app.dialog.ProgressDialog;
import app.dialog.SortDialog;
import app.fileops.FileOpParams;
import app.fileops.FileOpResult;
import app.fileops.FileOperationTask;
import app.fileops.TaskListener;
import app.files.adapter.SelectionController;
import app.filemanager.util.CategoryMenuBuilder;
import app.filemanager.util.DataHubReporter;
import app.filemanager.util.FileUtils;
import app.filemanager.util.Logger;
import app.filemanager.util.PopupMenuBuilder;
import app.filemanager.util.PrefsHelper;
import app.filemanager.util.TimeGrouper;
import app.filemanager.util.ToastHelper;
import app.loader.FileListLoader;
import app.media.observer.MediaWatcher;

import com.obdarel.filemanager.model.DataHolder;
import com.obdarel.filemanager.model.FileDetailInfo;
import com.obdarel.filemanager.model.FileInfo;
import com.obdarel.filemanager.task.ProgressInfo;
import com.obdarel.filemanager.task.UITask;
import com.tcl.tct.filemanager.R;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Serves as the loader's listener and as the TaskListener of every operation started from the menu
 * or the dialogs, so all their callbacks land in the methods below.
 */
public class CategoryPresenter2 extends ViewPresenter<CategoryView2> implements CategoryContract
, FileListLoader.Listener, TaskListener {

    /**
     * Holds the presenter only through a WeakReference, so a delayed message still queued does not
     * keep the presenter reachable. Message 1 is the only one handled, and it opens the loading
     * dialog.
     */
    public static class UiHandler extends Handler{
        public WeakReference<CategoryPresenter2> presenterRef;

        public UiHandler(CategoryPresenter2 presenter){
            presenterRef = new WeakReference<>(presenter);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // If the presenter has already been collected, the message is dropped.
            if(presenterRef.get() != null){
                CategoryPresenter2 presenter = presenterRef.get();
                if(msg.what == 1){
                    presenter.showLoadingDialog(R.string.wait);
                }
            }
        }
    }

    /**
     * Built on the first progress report and then reused for later tasks.
     */
    public ProgressDialog progressDialog;
    /**
     * Non-null exactly while media changes are being watched, which lets startRefreshTimer be
     * called repeatedly without stacking watchers.
     */
    public MediaWatcher refreshTimer;
    public ListPopupWindow popupWindow;
    public CategoryMenuBuilder sortMapper;
    /**
     * Starts at -1, so the first media change always passes the two-second check in
     * startRefreshTimer.
     */
    public long lastRefreshTime = -1;
    /**
     * The most recent operation. Each new operation replaces it, so the progress dialog's cancel
     * button only reaches the newest task.
     */
    public FileOperationTask task;
    public EditDialog.ConfirmListener editListener;
    public BaseDialog.ButtonListener deleteListener;
    public FileListLoader loader;
    public Context context;
    /**
     * Passed to the loader and the menu builder. The value 0 also makes search results grouped by
     * time.
     */
    public int categoryType = -1;
    public UiHandler uiHandler;
    public String compressFileName = "";
    /**
     * The last list delivered by the loader. SearchTask reads it and removes entries whose files
     * no longer exist.
     */
    public List<FileInfo> fileList;

    public CategoryPresenter2(int categoryType) {
        this.categoryType = categoryType;
    }

    /**
     * Needs an adapter, and needs the context set by start() for the task host. The adapter is
     * told about the query first, then the match runs in the background and its result replaces
     * the shown list through onFilesLoaded.
     */
    @Override
    public void searchFiles(String fileName){
        if(!hasView() || getView() == null || getView().getAdapter() == null){
            return;
        }
        getView().getAdapter().navigateTo(fileName);
        SearchTask searchTask = new SearchTask();
        searchTask.host(context);
        searchTask.setTag("searchCategoryFile");
        searchTask.priority(Integer.MAX_VALUE);
        searchTask.execute(fileName);
    }

    /**
     * Matches the query case-insensitively as a substring of each cached file name. For example,
     * the query "IMG" matches "img_01.jpg" and "IMG_02.png" but not "photo.jpg". On an empty or
     * null cache it returns an empty list.
     */
    public class SearchTask extends UITask<String, Void, List<FileInfo>>{

        @Override
        public List<FileInfo> doInBackground(String... params) {
            List<FileInfo> searchList = new ArrayList<FileInfo>();
            if (fileList == null || fileList.size() == 0) {
                return searchList;
            }
            Iterator<FileInfo> iterator = fileList.iterator();
            while(iterator.hasNext()){
                FileInfo fileInfo = iterator.next();
                // An entry without a name gets the last path segment as its name, but only if the
                // file exists. The FileInfo object is changed in place, so later searches see the
                // filled name.
                if(TextUtils.isEmpty(fileInfo.fileName)&& !TextUtils.isEmpty(fileInfo.filePath)){
                    File f = new File(fileInfo.filePath);
                    if(f.exists())
                        fileInfo.fileName = f.getName();
                }
                if (!TextUtils.isEmpty(fileInfo.fileName) && fileInfo.fileName.toLowerCase().contains(params[0].toLowerCase())) {
                    if (new File(fileInfo.filePath).exists()) {
                        searchList.add(fileInfo);
                    }else {
                        // Matching entries whose file is gone are dropped from the cached list
                        iterator.remove();
                    }
                }
            }
            // Category 0 groups its results by the saved picture sort type
            if(categoryType == 0) {
                // When the preference is unset, "pictures_day" is used as the grouping key.
                searchList = TimeGrouper.groupByTime((String) PrefsHelper.getInstance().getValue("picture_sort_type", "pictures_day"), searchList);
            }
            return searchList;
        }

        @Override
        public void onPostExecute(List<FileInfo> result) {
            super.onPostExecute(result);
            // The result is dropped if the view has gone while the task ran.
            if(getView() != null){
                ((CategoryView2)getView()).onFilesLoaded(result);
            }
        }

    }


    /**
     * The states are the same codes used as operation types in handleMenuAction, so 11, 14 and 19
     * follow a delete, favourite or unfavourite request. Any other state is ignored. Only 11 and
     * 19 reload the list from storage, while 14 only redraws the adapter and the title.
     */
    @Override
    public void onStateChanged(int state) {
        if(!hasView() || getView().getAdapter() == null){
            return;
        }
        Logger.error("onTaskCanceled : "+state);
        switch (state){
            case 11:
                refreshList();
                break;
            case 19:
                refreshList();
                getView().getAdapter().refresh();
                getView().updateTitle();
                getView().onEmpty();
                break;
            case 14:
                getView().getAdapter().refresh();
                getView().updateTitle();
                break;
        }
    }

    /**
     * Dialogs found under their fragment tags are bound to this presenter's listeners again, so
     * their buttons reach a live presenter. The delete and edit dialogs reuse the single lazily
     * built listeners.
     */
    @Override
    public void reattachDialogs() {
        if (getView() != null){
            // With no fragment manager there are no dialogs to find, so nothing is done.
            FragmentManager fm = ((Fragment)getView()).getFragmentManager();
            if (fm == null) {
                return;
            }
            BaseDialog baseDialog = (BaseDialog)fm.findFragmentByTag("tag_delete");
            if(baseDialog != null && baseDialog.isAdded()){
                baseDialog
                        .setButtonListener(1, getDeleteListener())
                        .setButtonListener(3, getDeleteListener());
            }

            EditDialog dialog = (EditDialog) fm.findFragmentByTag("tag_edit");
            if(dialog != null && dialog.isAdded()){
                dialog.setListener(1, getEditListener());
                dialog.setListener(3, getEditListener());
            }

            DetailDialog detailDialog = (DetailDialog)fm.findFragmentByTag("detail_dialog_tag");
            if (detailDialog != null && detailDialog.isAdded()){
                // A detail dialog is closed rather than rebound. Its source files are read before
                // it goes, and they are fed to a type 15 task whose result opens a fresh dialog.
                detailDialog.dismissAllowingStateLoss();
                // Reload the details and show them in a new dialog
                task = new FileOperationTask(context, new TaskListener() {
                    @Override
                    public void onStarted(FileOpResult result) {
                        List<FileDetailInfo> detailInfoList = result.getDetails();

                        DetailDialog dialog = new DetailDialog();
                        dialog.setDetails(detailInfoList);
                        dialog.setSourceFiles(result.getFiles());
                        dialog.showDialog(((Fragment)getView()).getFragmentManager());
                    }

                    @Override
                    public void onStateChanged(int newState) {
                    }

                    @Override
                    public void onFinished(FileOpResult tr) {
                    }

                    @Override
                    public void onProgress(ProgressInfo progressInfo) {
                    }
                });
                task.setTag("getDetails");
                task.priority(Integer.MAX_VALUE);

                FileOpParams arg = new FileOpParams(15, detailDialog.getSourceFiles());
                task.execute(arg);
            }
            SortDialog sortDialog = (SortDialog)fm.findFragmentByTag("sort_dialog_tag");
            if(sortDialog != null && sortDialog.isAdded()){
                // A sort dialog found here gets the same listener showSortDialog sets, which only
                // reloads the list.
                sortDialog.setOnSortListener(new SortDialog.OnSortListener() {
                    @Override
                    public void onSortSelected(int position) {
                        refreshList();
                    }
                });
            }
        }
    }

    /**
     * Does nothing before start() has set context. The context is cast to AppCompatActivity to run
     * the reload on the UI thread.
     */
    @Override
    public void startRefreshTimer() {
        if (context == null || refreshTimer != null) {
            return;
        }
        refreshTimer = new MediaWatcher();
        refreshTimer.start();
        refreshTimer.setListener(new MediaWatcher.ChangeListener() {
            @Override
            public void onChange() {
                ((AppCompatActivity)context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Reload at most once every two seconds
                        if(System.currentTimeMillis() - lastRefreshTime > 2000){
                            refreshList();
                            lastRefreshTime = System.currentTimeMillis();
                        }
                    }
                });
            }
        });
    }

    @Override
    public void stopRefreshTimer() {
        if(refreshTimer != null){
            refreshTimer.stop();
            // Clearing the field lets a later startRefreshTimer create a new watcher.
            refreshTimer = null;
        }
    }

    @Override
    public ListPopupWindow getPopupWindow() {
        return popupWindow;
    }

    /**
     * Whether and how the file opens is up to FileUtils.canOpenFile. This method only reacts to a
     * false result, by showing a toast.
     */
    @Override
    public void openFile(final FileInfo fileInfo) {
        if (getView() == null || getView().getContext() == null) {
            return;
        }
        boolean canBeOpened = FileUtils.canOpenFile(fileInfo, getView().getContext());
        if (!canBeOpened) {
            ToastHelper.getInstance().showResource(R.string.msg_unable_open_file_in_app);
        }
    }

    @Override
    public void start() {
        super.start();
        // The loader is created per start and reports to onFileListLoaded on this presenter.
        loader = new FileListLoader(categoryType);
        loader.setListener(this);
        context = getView().getContext();
        uiHandler = new UiHandler(this);
    }

    @Override
    public void destroy() {
        super.destroy();
        // Drops any pending delayed message, so the loading dialog cannot appear once the
        // presenter is destroyed.
        uiHandler.removeCallbacksAndMessages(null);
    }

    /**
     * The load runs asynchronously, and the list comes back through onFileListLoaded. Without a
     * view or a view context nothing happens.
     */
    @Override
    public void refreshList() {
        if (getView() != null) {
            if(getView().getContext() != null){
                loader.startLoad(getView().getContext());
            }
        }
    }

    /**
     * Always stores the new list for later searches. While a search is active with a non-empty
     * current path, the new list is not pushed to the view, so the search results stay on screen.
     * Both branches then dismiss the loading dialog and cancel its pending message. They also turn
     * selection mode back on, which the rename paths turned off.
     */
    @Override
    public void onFileListLoaded(final List<FileInfo> list) {
        if(getView() != null){
            fileList = list;
            if(getView().getAdapter() != null && getView().getAdapter().isSearching() && !TextUtils.isEmpty(getView().getAdapter().getCurrentPath())){
                BaseDialog.dismissByTag(((Fragment)getView()).getFragmentManager(), "tag_loading");
                uiHandler.removeCallbacksAndMessages(null);
                getView().getAdapter().setSelectionMode(true);
                return;
            }
            getView().onFilesLoaded(list);
            BaseDialog.dismissByTag(((Fragment)getView()).getFragmentManager(), "tag_loading");
            uiHandler.removeCallbacksAndMessages(null);
            getView().getAdapter().setSelectionMode(true);
        }
    }

    /**
     * Menu ids come from CategoryMenuBuilder.getCategoryId. The ids map as follows: 1 sort, 2
     * grid, 3 list, 7 select all, 8 cancel selection, 9 and 10 switch the view to categories 3 and
     * 2, 11 delete, 12 edit dialog in mode 12, 13 switch to category 5, 14, 15 and 19 operation
     * tasks, 16 rename, 17 share, 18 shortcuts. Unknown ids are ignored.
     */
    public void handleMenuAction(int menuId, final View v) {
        SelectionController selectionController = null;
        if (getView() != null) {
            selectionController = getView().getAdapter();
        }

        // A final copy, so the select-all and cancel branches can check for a missing adapter.
        final SelectionController selectController = selectionController;

        switch (menuId) {
            case 1:
                showSortDialog(v);
                break;
            case 2:
                DataHubReporter.getInstance(context).recordTransferEvent(1, "FM_Change_GridView");
                getView().showGridMode();
                break;
            case 7:
                if (selectController != null) {
                    selectController.selectAll();
                }
                break;

            case 8:
                if (selectController != null) {
                    selectController.cancelSelection();
                }
                break;
            case 9:
                DataHubReporter.getInstance(context).recordTransferEvent(1, "FM_Click_Move");
                getView().onCategoryChanged(3);
                break;
            case 10:
                DataHubReporter.getInstance(context).recordTransferEvent(1, "FM_Click_Copy");
                getView().onCategoryChanged(2);
                break;
            case 16:
                DataHubReporter.getInstance(context).recordTransferEvent(1, "FM_Click_Rename");

                final EditDialog dialog = new EditDialog();
                dialog.configureMode(16);
                // The rename field starts with the file name of the first selected file, taken
                // from its path. On confirm, getEditListener receives mode 16.
                String etText = FileUtils.getFileName(getView().getAdapter().getSelectedFiles().get(0).filePath);
                dialog.setInitialText(etText);
                dialog.setListener(1, getEditListener());
                dialog.setListener(3, getEditListener());
                BaseDialog.showIfNotAdded(dialog, ((Fragment)getView()).getFragmentManager(), "tag_edit");
                break;
            case 11:
                DataHubReporter.getInstance(context).recordTransferEvent(1, "FM_Click_Delete");
                confirmDelete();
                break;
            case 17:
                shareFiles();

                break;
            case 13:
                getView().onCategoryChanged(5);
                break;
            case 14:
                DataHubReporter.getInstance(context).recordTransferEvent(1, "FM_Click_Favorite");
                // The presenter is the task's listener, so progress, the result and errors come
                // back through onProgress, onStarted and onFinished.
                task = new FileOperationTask(context, CategoryPresenter2.this);
                task.host(context);
                task.priority(Integer.MAX_VALUE);
                FileOpParams arg = new FileOpParams(14, getView().getAdapter().getSelectedFiles());
                task.execute(arg);
                break;
            case 15:
                task = new FileOperationTask(context, CategoryPresenter2.this);
                task.host(context);
                task.priority(Integer.MAX_VALUE);
                // Type 15 collects details of the selection, and onStarted shows them in a
                // DetailDialog.
                FileOpParams detailArg = new FileOpParams(15, getView().getAdapter().getSelectedFiles());
                task.execute(detailArg);
                break;
            case 19:
                task = new FileOperationTask(context, CategoryPresenter2.this);
                task.host(context);
                task.priority(Integer.MAX_VALUE);
                FileOpParams arg5 = new FileOpParams(19, getView().getAdapter().getSelectedFiles());
                task.execute(arg5);
                break;
            case 3:
                getView().showListMode();
                break;
            case 18:
                DataHubReporter.getInstance(context).recordTransferEvent(1, "FM_Click_Add_Shortcut");
                FileUtils.addShortcuts(getView().getAdapter().getSelectedFiles(), getView().getContext());
                // Adding shortcuts is synchronous here, so the adapter and title are redrawn right
                // after it.
                getView().getAdapter().refresh();
                getView().updateTitle();
                break;
            case 12:
                showEditDialog(12);
                break;
            default:
                break;
        }
    }

    /**
     * One lazily built listener serves the delete confirmation, the rename-extension confirmation
     * and the progress dialog's cancel button. Button 1 only dismisses the dialog. Button 3
     * confirms the action and chooses it by the dialog's operation type. Button 2 cancels the
     * current task.
     */
    public BaseDialog.ButtonListener getDeleteListener() {
        if (deleteListener == null) {
            deleteListener = new BaseDialog.ButtonListener() {
                @Override
                public <T> void onButtonClick(BaseDialog dialog, int button, int actionType, T payload) {
                    if (button == 1) {
                        dialog.getDialog().dismiss();
                    } else if (button == 3) {
                        dialog.getDialog().dismiss();
                        if (actionType == 16) {
                            // Show the loading dialog if the list has not reloaded within a second
                            uiHandler.removeCallbacksAndMessages(null);
                            uiHandler.sendEmptyMessageDelayed(1, 1000);
                            // Selection mode stays off while the rename runs and is restored in
                            // onFileListLoaded.
                            getView().getAdapter().setSelectionMode(false);
                            task = new FileOperationTask(context, CategoryPresenter2.this);
                            task.priority(Integer.MAX_VALUE);
                            // The payload is the new name that getEditListener stored on the
                            // confirmation dialog.
                            FileOpParams param2 = new FileOpParams(16, getView().getAdapter().getSelectedFiles(),(String) payload);
                            task.execute(param2);
                        } else if (actionType == 11) {
                            if(!hasView() || getView().getAdapter() == null){
                                return;
                            }
                            task = new FileOperationTask(context, CategoryPresenter2.this);
                            task.host(context);
                            task.priority(Integer.MAX_VALUE);
                            FileOpParams arg = new FileOpParams(11, getView().getAdapter().getSelectedFiles());
                            task.execute(arg);
                            // The adapter and title are redrawn right after the delete starts,
                            // without waiting for it. The list reload follows later from
                            // onStarted.
                            getView().getAdapter().refresh();
                            getView().updateTitle();
                        }
                    } else if (button == 2) {
                        if (task != null) {
                            task.cancel(true);
                        }
                    }
                }
            };
        }
        return deleteListener;

    }


    /**
     * One lazily built listener handles confirms from the rename and mode 12 edit dialogs. Dialog
     * id 1 returns at once, and any id other than 3 is ignored, so only id 3 acts.
     */
    public EditDialog.ConfirmListener getEditListener() {
        if (editListener == null) {
            editListener = new EditDialog.ConfirmListener() {
                @Override
                public void onConfirm(int dialogId, int mode, String newName, boolean hasExtension, boolean sameDir) {
                    if (dialogId != 1) {
                        if (dialogId != 3) {
                            return;
                        }
                    } else {
                        return;
                    }
                    if (mode == 16) {
                        // A name that raises the extension flag needs a second confirmation. The
                        // new name travels as the payload of a type 16 BaseDialog, and
                        // getDeleteListener completes the rename when it is confirmed.
                        if (hasExtension) {
                            BaseDialog dialog = new BaseDialog();
                            dialog.setStartTextRes(R.string.cancel);
                            dialog.setEndTextRes(R.string.ok);
                            dialog.setTitleRes(R.string.confirm_rename);
                            dialog.setMessageRes(R.string.msg_rename_ext);
                            dialog.setPayload(newName);
                            dialog.setOperationType(16);
                            dialog
                                    .setButtonListener(1, getDeleteListener())
                                    .setButtonListener(3, getDeleteListener());
                            BaseDialog.showIfNotAdded(dialog, ((Fragment)getView()).getFragmentManager(), "tag_delete");
                        } else {
                            // Without a selection to rename, nothing is started.
                            if(getView() == null || getView().getAdapter() == null || getView().getAdapter().getSelectedFiles() == null){
                                return;
                            }
                            uiHandler.removeCallbacksAndMessages(null);
                            uiHandler.sendEmptyMessageDelayed(1, 1000);
                            getView().getAdapter().setSelectionMode(false);
                            task = new FileOperationTask(context, CategoryPresenter2.this);
                            task.priority(Integer.MAX_VALUE);
                            FileOpParams param2 = new FileOpParams(16, getView().getAdapter().getSelectedFiles(), newName);
                            task.execute(param2);
                        }
                    }else if(mode == 12){
                        DataHubReporter.getInstance(context).recordTransferEvent(1, "FM_Compress_Confirm");
                        // The name is kept both in this field and in DataHolder, and then the view
                        // switches to category 4. The presenter itself starts no task for mode 12.
                        compressFileName = newName;
                        DataHolder.getInstance().setCompressFileName(compressFileName);
                        getView().onCategoryChanged(4);
                    }
                }

            };
        }
        return editListener;
    }

    /**
     * For option 12, a single selected file seeds the field with its base name, and several files
     * seed it with the category_archives string. Other options start empty. The dialog is shown
     * under "tag_edit", which reattachDialogs looks up.
     */
    public void showEditDialog(int fileOption) {
        String initialText = "";
        if (fileOption == 12) {
            if (getView().getAdapter().getSelectedFiles().size() == 1) {
                initialText = FileUtils.getBaseName(getView().getAdapter().getSelectedFiles().get(0).filePath);
            } else {
                initialText = getView().getContext().getResources().getString(R.string.category_archives);
            }
        }

        final EditDialog dialog = new EditDialog();
        dialog.configureMode(fileOption);
        dialog.setInitialText(initialText);
        dialog.setListener(1, getEditListener());
        dialog.setListener(3, getEditListener());
        BaseDialog.showIfNotAdded(dialog, ((Fragment)getView()).getFragmentManager(), "tag_edit");
    }

    public void showLoadingDialog(int messageRes) {
        LoadingDialog dialog = new LoadingDialog();
        dialog.setMessageRes(messageRes);
        // The "tag_loading" tag is what onFileListLoaded dismisses.
        BaseDialog.showIfNotAdded(dialog, ((Fragment)getView()).getFragmentManager(), "tag_loading");
    }

    /**
     * Reports are ignored when no task exists or the current one was cancelled. Types 14, 19 and
     * 11 get a subtitle, and other types, such as 15 or 16, show an empty one. The dialog lives
     * under "tag_progress", which onStarted and onFinished dismiss.
     */
    @Override
    public void onProgress(ProgressInfo taskInfo) {
        if(hasView() && task != null && !task.isCancelled()){
            String subTitle = "";
            if (taskInfo.getTaskType() == 14) {
                subTitle  = context.getResources().getString(R.string.favourite);
            } else if (taskInfo.getTaskType() == 19) {
                subTitle  = context.getResources().getString(R.string.unfavourite);
            } else if (taskInfo.getTaskType() == 11) {
                subTitle  = context.getResources().getString(R.string.delete);
            }
            // The dialog is built once and reused. Its cancel listener is set only at that point,
            // while the subtitle follows the task type of each report.
            if(progressDialog == null){
                ProgressDialog dialog = new ProgressDialog();
                dialog.setMiddleTextRes(R.string.cancel);
                // The middle button is button 2, which getDeleteListener treats as cancelling the
                // task.
                dialog.setButtonListener(2, getDeleteListener());
                progressDialog = dialog;
            }
            progressDialog.setSubtitle(subTitle);
            progressDialog.showProgress(taskInfo, ((Fragment)getView()).getFragmentManager(), "tag_progress");
        }
    }

    /**
     * Does nothing until start() has set context. Picking a sort entry only reloads the list
     * through the loader.
     */
    public void showSortDialog(View v){
        if(!hasView() || context == null){
            return;
        }
        SortDialog sortDialog = new SortDialog();
        sortDialog.setOnSortListener(new SortDialog.OnSortListener() {
            @Override
            public void onSortSelected(int position) {
                refreshList();
            }
        });
        sortDialog.show(((Fragment)getView()).getFragmentManager());
    }

    /**
     * Delivers the operation's result, branching on its type. Every handled path, and any other
     * type, then dismisses the progress dialog and may show a toast through showTaskResult. With
     * no view or adapter the result is ignored.
     */
    @Override
    public void onStarted(FileOpResult args) {
        if(!hasView() || getView().getAdapter() == null){
            return;
        }
        switch (args.getType()) {
            case 11:
            case 16:
            case 19:
                // The no-argument Handler binds to the calling thread's Looper, so this path must
                // run on a looper thread. The 200 ms delay puts the reload after the redraw below.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        refreshList();
                    }
                }, 200);
                getView().getAdapter().refresh();
                getView().updateTitle();
                getView().onEmpty();
                break;
            case 15:
                List<FileDetailInfo> detailInfoList = args.getDetails();

                DetailDialog dialog = new DetailDialog();
                dialog.setDetails(detailInfoList);
                dialog.setSourceFiles(args.getFiles());
                dialog.showDialog(((Fragment)getView()).getFragmentManager());
                getView().getAdapter().refresh();
                getView().updateTitle();
                break;
            case 14:
                getView().getAdapter().refresh();
                getView().updateTitle();
                break;
        }
        // Runs for every type that reaches this point, so a finished task always removes its
        // progress dialog.
        BaseDialog.dismissByTag(((Fragment)getView()).getFragmentManager(), "tag_progress");
        showTaskResult(args);
    }

    /**
     * Handles a failed task. It always dismisses the progress dialog, and it shows a toast only
     * for codes -4 and -25. Toasts are posted through the fragment's activity, so nothing is shown
     * once the fragment is detached.
     */
    @Override
    public void onFinished(final FileOpResult result) {
        Logger.error("onTaskError");
        if (hasView()) {
            BaseDialog.dismissByTag(((Fragment)getView()).getFragmentManager(), "tag_progress");
            if (((Fragment)getView()).getActivity() != null) {
                ((Fragment)getView()).getActivity().runOnUiThread(new Runnable() {
                    @Override
                    @SuppressLint("StringFormatInvalid")
                    public void run() {
                        if (result.getCode() == -4) {
                            String existingName = result.getText();
                            if (!TextUtils.isEmpty(existingName)) {
                                // For example, with the text "photo.jpg", the already_exists
                                // format string is filled with that name.
                                ToastHelper.getInstance().showText(String.format(getView().getContext().getString(R.string.already_exists), existingName));
                            }
                        } else if (result.getCode() == -25) {
                            ToastHelper.getInstance().showResource(R.string.operation_fail);
                        }
                    }
                });
            }
        }
    }

    /**
     * Only types 11 and 14 produce a toast. A type 11 result with code -25 shows the failure
     * message, and any other code shows the deleted message. Type 14 always shows the saved
     * message.
     */
    public void showTaskResult(FileOpResult taskResult){
        if(!hasView()){
            return;
        }
        switch (taskResult.getType()) {
            case 11:
                {
                    if(taskResult.getCode() == -25){
                        ToastHelper.getInstance().showResource(R.string.operation_fail);
                    }else {
                        ToastHelper.getInstance().showResource(R.string.deleted);
                    }
                }
                break;
            case 14:
                ToastHelper.getInstance().showResource(R.string.main_save_favourites_success);
                break;
        }
    }

    /**
     * With a single selected file, the message is delete_content, a space, the file's name and a
     * question mark. With several files it is the shared multi-file text. Operation type 11 makes
     * the confirm button in getDeleteListener start the delete.
     */
    @Override
    public void confirmDelete() {
        if(getView() == null || context == null){
            return;
        }
        String msg = "";
        if (getView().getAdapter().getSelectedFiles().size() == 1) {
            int spanStyle = 3;
            String title = getView().getAdapter().getSelectedFiles().get(0).fileName;
            // When the selected entry has no name yet, it is taken from the last segment of its
            // path.
            if(TextUtils.isEmpty(title)){
                Logger.error("delete dialog file name null,now create");
                title= FileUtils.getFileName(getView().getAdapter().getSelectedFiles().get(0).filePath);
            }
            SpannableString fileTitle = new SpannableString(title);
            fileTitle.setSpan(new StyleSpan(spanStyle), 0, title.length(), 33);
            msg  = context.getResources().getString(R.string.delete_content) + " " + fileTitle + "?";
        } else {
            msg  = context.getResources().getString(R.string.multi_alert_delete_message);
        }
        BaseDialog dialog = new BaseDialog();
        dialog.setStartTextRes(R.string.cancel);
        dialog.setEndTextRes(R.string.delete);
        dialog.setMessage(msg);
        dialog.setOperationType(11);
        dialog
                .setButtonListener(1, getDeleteListener())
                .setButtonListener(3, getDeleteListener());
        // Shown under "tag_delete", the same tag reattachDialogs looks up.
        BaseDialog.showIfNotAdded(dialog, ((Fragment)getView()).getFragmentManager(), "tag_delete");
    }

    @Override
    public void shareFiles() {
        if(getView() == null || context == null){
            return;
        }
        DataHubReporter.getInstance(context).recordTransferEvent(1, "FM_Click_Share");
        // The context is cast to AppCompatActivity, so this needs an activity context. The adapter
        // and title are redrawn right after the share is handed off.
        FileUtils.shareFiles((AppCompatActivity) context, getView().getAdapter().getSelectedFiles());
        getView().getAdapter().refresh();
        getView().updateTitle();
    }

    /**
     * Builds the menu text for the current selection state and stores the builder in sortMapper. A
     * clicked position is then mapped back to a menu id by the builder that made the list. The
     * window is kept in popupWindow for getPopupWindow.
     */
    @Override
    public void showPopupMenu(final View anchorView) {
        if (getView() == null || context == null) {
            return;
        }
        SelectionController selectController = getView().getAdapter();
        if (selectController == null) {
            return;
        }
        sortMapper = new CategoryMenuBuilder(categoryType);
        String[] menuItems = sortMapper.buildMenu(
                context,
                selectController.isSelectionMode(),
                selectController.getSelectedFiles(),
                selectController.hasDrmSelected()
        );
        PopupMenuBuilder popupBuilder = PopupMenuBuilder.create(context);
        popupBuilder.setAnchorView(anchorView);
        popupBuilder.useTextLayout();
        popupBuilder.setHorizontalAlign(selectController.isAllSelected());
        popupBuilder.setFilterCopyMove(sortMapper.isFavourite());
        popupBuilder.setDisplayMode(sortMapper.getSelectedCount());
        popupBuilder.setItems(menuItems);
        popupBuilder.setListener(new PopupMenuBuilder.OnItemSelectedListener() {
            @Override
            public void onItemSelected(int position) {
                if(getView() == null || context == null || getView().getAdapter() == null){
                    return;
                }
                // sortMapper is replaced on each call to showPopupMenu, so positions always map
                // through the latest menu.
                int menuId = sortMapper.getCategoryId(position);
                handleMenuAction(menuId, anchorView);
            }
        });
        popupWindow = popupBuilder.show(true);
    }

}
