/*
 * Runs a file-name search as the user types and lets them act on the matching files. Each text
 * change stores a trimmed keyword and starts or restarts loader 1, whose results fill a
 * SearchResultAdapter that is created on the first result. SearchHandler shows the spinner only if
 * results are still pending 800 ms later. Selecting items switches the title bar from the search
 * layout to the edit layout, and the edit actions run FileOperationTask instances that report back
 * through onProgress and onStarted, which reload results and call restoreTitleBar. currentMode is
 * 7 in search mode, and all BaseDialogs and EditDialogs here share one lazily built button
 * callback and one rename callback.
 */
package com.obdarel.filemanager.ui;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.StyleSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.Observer;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cast.share.CastShareHelper;
import app.EventKeys;
import app.LiveDataBus;
import app.files.adapter.FileListAdapter2;
import app.files.adapter.ItemClickListener;
import app.files.adapter.SelectionListener;
import app.files.adapter.SearchResultAdapter;
import app.dialog.BaseDialog;
import app.dialog.DetailDialog;
import app.dialog.EditDialog;
import app.dialog.ProgressDialog;
import app.fileops.FileOpParams;
import app.fileops.FileOpResult;
import app.fileops.FileOperationTask;
import app.fileops.ShareFilesTask;
import app.fileops.TaskListener;
import app.loader.SearchLoader;
import app.activity.StoragePaths;
import app.filemanager.util.CommonUtils;
import app.filemanager.util.FilePopupMenu;
import app.filemanager.util.FileUtils;
import app.filemanager.util.Logger;
import app.filemanager.util.MenuConstants;
import app.filemanager.util.PopupMenuBuilder;
import app.filemanager.util.PrefsHelper;
import app.filemanager.util.ToastHelper;
import app.filemanager.util.TypefaceHelper;
import ui.list.SpacingItemDecoration;

import com.obdarel.filemanager.FileManagerApplication;
import com.obdarel.filemanager.adapter.layoutmanager.PromiseGridLayoutManager;
import com.obdarel.filemanager.adapter.layoutmanager.PromiseLayoutManager;
import com.obdarel.filemanager.base.BaseActivity;
import com.obdarel.filemanager.model.DataHolder;
import com.obdarel.filemanager.model.FileDetailInfo;
import com.obdarel.filemanager.model.FileInfo;
import com.obdarel.filemanager.task.ProgressInfo;
import com.obdarel.filemanager.task.UITask;
import com.tcl.tct.filemanager.R;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

/**
 * The activity is its own click, text, loader, item, selection and task listener, so every
 * callback below runs on this one instance and shares its fields.
 */
public class GlobalSearchActivity extends BaseActivity
        implements View.OnClickListener, TextWatcher, LoaderManager.LoaderCallbacks<List<FileInfo>>, ItemClickListener, FileListAdapter2.SelectionListener, TaskListener {

    public RecyclerView resultList;
    public EditText searchEditText;
    public ImageView cancelButton;
    public ProgressBar loadingView;

    public FrameLayout bottomLayout, bottomMask, titleEditLayout;
    public LinearLayout titleSearchLayout;
    public TextView pathText;
    public ImageView closeButton, shareButton, deleteButton, moreButton, selectButton, backButton;
    /**
     * Built in initViews; it stays null if its constructor throws, and each use in this class
     * checks for null first.
     */
    public CastShareHelper sourceInteractionManager;

    /**
     * Comes from the intent extra "bundle_initial_transparency". When true, the area below the
     * results is tinted, bottomMask is hidden, and a tap on bottomLayout closes the activity.
     */
    public boolean isInitialTransparency;
    /**
     * Trimmed text of the search field. It is reused as the loader query when results are reloaded
     * after a delete or rename, and is handed to the adapter before each file list.
     */
    public String keyword = "";
    /**
     * Start time of the last search; -1 makes the first search always schedule the spinner
     * message.
     */
    public long lastSearchTime = -1;
    public GridLayoutManager gridLayoutManager;
    public SpacingItemDecoration gridSpacingDecoration;
    public SearchResultAdapter resultAdapter;
    /**
     * Holds the activity only weakly; its pending messages are cleared whenever results arrive,
     * the query becomes empty or invalid, or the activity is destroyed.
     */
    public SearchHandler handler = new SearchHandler(this);
    /**
     * 7 means search mode; other values come from the adapter through onSelectionChanged, and
     * onBackPressed reads this field to choose between finishing and leaving selection.
     */
    public int currentMode = 7;
    /**
     * The most recently started operation; the cancel button of the progress dialog cancels it,
     * and onProgress ignores updates once it is cancelled.
     */
    public FileOperationTask uiTask;
    public ProgressDialog progressDialog;
    /**
     * Filled when the compress name dialog is confirmed, then copied into DataHolder before
     * FilesActivity starts in interactive mode 4.
     */
    public String compressFileName = "";
    /**
     * Set only after a search is started, and read only by the throttle applied under an automated
     * UI exerciser.
     */
    public long lastTextChangeTime = -1;
    /**
     * Built on first use by getDialogCallback and then shared by every BaseDialog and the progress
     * dialog.
     */
    public BaseDialog.ButtonListener dialogCallback;
    /**
     * Built on first use by getRenameCallback and shared by the compress and rename EditDialogs.
     */
    public EditDialog.ConfirmListener renameCallback;


    /**
     * These static accessors let the anonymous listeners and SearchHandler reach fields and
     * methods; they add no logic, and each setter returns the value it stored.
     */
    public static EditText getSearchEditText(GlobalSearchActivity activity) { return activity.searchEditText; }

    public static SearchResultAdapter getResultAdapter(GlobalSearchActivity activity) { return activity.resultAdapter; }

    public static void restoreTitleBar(GlobalSearchActivity activity) { activity.restoreTitleBar(); }

    public static String getCompressFileName(GlobalSearchActivity activity) { return activity.compressFileName; }

    public static String setCompressFileName(GlobalSearchActivity activity, String str) { activity.compressFileName = str; return activity.compressFileName; }

    public static void startInteractiveMode(GlobalSearchActivity activity, int i) { activity.startInteractiveMode(i); }

    public static FileOperationTask getUiTask(GlobalSearchActivity activity) { return activity.uiTask; }

    public static FileOperationTask setUiTask(GlobalSearchActivity activity, FileOperationTask fileOperationTask) { activity.uiTask = fileOperationTask; return activity.uiTask; }

    public static CastShareHelper getSourceInteractionManager(GlobalSearchActivity activity) { return activity.sourceInteractionManager; }

    public static GridLayoutManager getGridLayoutManager(GlobalSearchActivity activity) { return activity.gridLayoutManager; }

    public static ProgressBar getLoadingView(GlobalSearchActivity activity) { return activity.loadingView; }




    // 搜索结果item点击
    @Override
    public void onItemClick(int action, int position) {
        // position indexes the adapter's file list; action is not used here.
        FileInfo fileInfo = this.resultAdapter.getFileList().get(position);
        // Directories open in FilesActivity at that path and this activity then closes; files go
        // to FileUtils.openFile, and a toast shows when it returns false.
        if (fileInfo.isDirectory) {
            getContext();
            CommonUtils.hideKeyboard(this, this.searchEditText);
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
            Intent intent = new Intent(this, FilesActivity.class);
            // The storage tag is -100 by default, -101 for an SD path and -102 for an OTG path;
            // the SD check runs first, so a path that matches both gets -101.
            int surfingTag = -100;
            if (StoragePaths.getInstance().isSdPath(fileInfo.filePath)) {
                surfingTag = -101;
            } else if (StoragePaths.getInstance().isOtgPath(fileInfo.filePath)) {
                surfingTag = -102;
            }
            intent.putExtra("SURFINGTAG", surfingTag);
            intent.putExtra("SURFINGPATH", fileInfo.filePath);
            intent.putExtra("sign_close_other_fileActivity", true);
            intent.putExtra("paramsFragmentType", 2);
            startActivity(intent);
            // Closing here uses the overridden finish, so the search screen leaves with no exit
            // animation.
            finish();
            return;
        }
        if (!FileUtils.openFile(fileInfo, this)) {
            ToastHelper.getInstance().showResource(R.string.msg_unable_open_file_in_app);
        }
    }

    @Override
    public void onProgress(ProgressInfo progressInfo) {
        // The field is read into a local once; updates are dropped while no task exists or after
        // it was cancelled, so no progress dialog reappears after the user cancels.
        UITask uITask = this.uiTask;
        if (uITask != null && !uITask.isCancelled()) {
            // Operation type 11 uses the delete string and 14 the favourite string as subtitle;
            // every other type gets an empty subtitle.
            String string = progressInfo.getOperationType() == 11 ? getResources().getString(R.string.delete) : progressInfo.getOperationType() == 14 ? getResources().getString(R.string.favourite) : "";
            // The progress dialog is built once and reused. Later updates set the subtitle and call
            // showProgress under "tag_progress", the tag that onStarted dismisses.
            if (this.progressDialog == null) {
                ProgressDialog progressDialog = new ProgressDialog();
                progressDialog.setMiddleTextRes(R.string.cancel);
                // Button index 2 routes to the shared callback, whose result 2 branch cancels
                // uiTask.
                progressDialog.setButtonListener(2, getDialogCallback() );
                this.progressDialog = progressDialog;
            }
            this.progressDialog.setSubtitle(string);
            this.progressDialog.showProgress(progressInfo, getSupportFragmentManager(), "tag_progress");
        }
    }

    @Override
    public void onStateChanged(int i) {
        // Only state 14 is handled: selection ends and the title bar returns to search mode; every
        // other state is ignored.
        if (i == 14) {
            FileListAdapter2 adapter = this.resultAdapter;
            if (adapter != null) {
                adapter.exitSelectionMode();
            }
            restoreTitleBar();
        }
    }

    @Override
    public void onStarted(FileOpResult fileOpResult) {
        // Branches on the operation type. 11 (delete) dismisses the progress dialog and reloads;
        // 14 dismisses it and leaves selection; 15 shows the detail dialog; 16 (rename) reloads
        // and leaves selection. Any other type only reaches the toast.
        int type = fileOpResult.getType();
        if (type != 11) {
            if (type != 14) {
                if (type != 15) {
                    if (type == 16) {
                        Bundle bundle = new Bundle();
                        bundle.putString("search_content", this.keyword);
                        // initLoader is used when no loader exists or it was reset, for example
                        // after onTextChanged destroyed it; otherwise restartLoader replaces the
                        // running query with the current keyword.
                        Loader loader = LoaderManager.getInstance(this).getLoader(1);
                        if (loader == null || loader.isReset()) {
                            LoaderManager.getInstance(this).initLoader(1, bundle, this);
                        } else {
                            LoaderManager.getInstance(this).restartLoader(1, bundle, this);
                        }
                        // Delete does not leave selection here because the delete branch of
                        // getDialogCallback already did so right after starting the task.
                        this.resultAdapter.exitSelectionMode();
                        restoreTitleBar();
                    }
                } else {
                    List<FileDetailInfo> details = fileOpResult.getDetails();
                    DetailDialog detailDialog = new DetailDialog();
                    detailDialog.setDetails(details);
                    detailDialog.setSourceFiles(fileOpResult.getFiles());
                    detailDialog.showDialog(getSupportFragmentManager());
                    this.resultAdapter.exitSelectionMode();
                    restoreTitleBar();
                }
            } else {
                BaseDialog.dismissByTag(getSupportFragmentManager(), "tag_progress");
                this.resultAdapter.exitSelectionMode();
                restoreTitleBar();
            }
        } else {
            // Tag "tag_progress" matches the tag under which onProgress shows the progress dialog.
            BaseDialog.dismissByTag(getSupportFragmentManager(), "tag_progress");
            Bundle bundle2 = new Bundle();
            bundle2.putString("search_content", this.keyword);
            Loader loader2 = LoaderManager.getInstance(this).getLoader(1);
            if (loader2 == null || loader2.isReset()) {
                LoaderManager.getInstance(this).initLoader(1, bundle2, this);
            } else {
                LoaderManager.getInstance(this).restartLoader(1, bundle2, this);
            }
        }
        // Runs for every result type; showResultToast itself decides which types show a message.
        showResultToast(fileOpResult);
    }

    @Override
    public void onFinished(FileOpResult resp) {
    }

    @Override
    public void onSelectionChanged(int mode, ConcurrentHashMap<String, FileInfo> selected, boolean enable, boolean selectAll) {
        // Stored first so that onBackPressed sees the new mode even if the layout changes below
        // are skipped.
        this.currentMode = mode;
        if (mode == 7) {
            // 搜索模式
            if (titleSearchLayout.getVisibility() == View.VISIBLE) {
                getContext();
                CommonUtils.showKeyboardDelayed(this, getSearchEditText(this));
            }
            titleEditLayout.setVisibility(View.GONE);
            titleSearchLayout.setVisibility(View.VISIBLE);
        } else {
            // 编辑模式
            getContext();
            CommonUtils.hideKeyboard(this, getSearchEditText(this));
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
            titleEditLayout.setVisibility(View.VISIBLE);
            titleSearchLayout.setVisibility(View.GONE);

            // A null map counts as zero selected, which dims and disconnects share and delete in
            // updateTitleActions.
            int size = (selected != null) ? selected.size() : 0;
            updateTitleActions(mode, size, enable, selectAll);
        }
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_global_search;
    }

    @Override
    public void initViews(Bundle bundle) {
        // The status bar uses the same basic background colour that bottomLayout uses when the
        // screen is not transparent.
        setStatusBarColor(com.ralsalia.ui.R.color.tct_stander_bg_basic);
        try {
            // A failure here is only logged so the screen still opens; drag-out and remote sharing
            // then do nothing.
            this.sourceInteractionManager = new CastShareHelper(this);
        } catch (Exception e) {
            Logger.e("CategoryFilesFragment", "SourceInteractionManager init error: " + e.getMessage());
        }
    }

    @Override
    public void onPermissionsGranted() {
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public void initData() {
        // Views are looked up here rather than in initViews, and every later method relies on
        // these fields being set.
        this.resultList = (RecyclerView) findViewById(R.id.golbal_search_rv);
        this.searchEditText = (EditText) findViewById(R.id.global_search_text);
        this.cancelButton = (ImageView) findViewById(R.id.global_search_cancel);
        this.loadingView = (ProgressBar) findViewById(R.id.search_loadingView);
        this.bottomLayout = (FrameLayout) findViewById(R.id.global_search_bottom_layout);
        this.bottomMask = findViewById(R.id.search_bottom_mask);
        this.titleEditLayout = findViewById(R.id.search_title_edit);
        this.titleSearchLayout = findViewById(R.id.search_title_search);
        this.pathText = (TextView) findViewById(R.id.tv_bar_path);
        this.closeButton = (ImageView) findViewById(R.id.iv_bar_close);
        this.shareButton = (ImageView) findViewById(R.id.iv_bar_share);
        this.deleteButton = (ImageView) findViewById(R.id.iv_bar_delete);
        this.moreButton = (ImageView) findViewById(R.id.iv_bar_more);
        this.selectButton = (ImageView) findViewById(R.id.iv_bar_select);
        this.backButton = (ImageView) findViewById(R.id.iv_bar_back);

        this.shareButton.setOnClickListener(this);
        this.closeButton.setOnClickListener(this);
        this.deleteButton.setOnClickListener(this);
        this.moreButton.setOnClickListener(this);
        this.selectButton.setOnClickListener(this);
        this.cancelButton.setOnClickListener(this);
        // The clear button stays hidden until the keyword is non-empty, and the edit title stays
        // hidden until a selection mode starts.
        this.cancelButton.setVisibility(View.GONE);
        this.titleEditLayout.setVisibility(View.GONE);

        findViewById(R.id.global_search_back).setOnClickListener(this);
        // In right-to-left layouts the back icon is replaced with an auto-mirrored copy so that
        // its arrow points the right way.
        if (CommonUtils.isRtlLayout(this)) {
            Drawable modifiedBackDrawable = ContextCompat.getDrawable(this, R.drawable.ic_actionbar_back);
            if (modifiedBackDrawable != null) {
                modifiedBackDrawable.setAutoMirrored(true);
                ((ImageView) findViewById(R.id.global_search_back)).setImageDrawable(modifiedBackDrawable);
            }
        }
        this.searchEditText.addTextChangedListener(this);
        if (getIntent() != null) {
            this.isInitialTransparency = getIntent().getBooleanExtra("bundle_initial_transparency", false);
        }
        this.searchEditText.requestFocus();
        getContext();
        CommonUtils.showKeyboardDelayed(this, getSearchEditText(this));
        // Keeps the keyboard up when the window takes focus.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        // Sets a list or grid layout manager before any adapter exists, so the first results use
        // the preferred layout.
        applyLayoutMode();
        this.resultList.setHasFixedSize(true);
        this.resultList.setVisibility(View.GONE);
        // Touching the list hides an open keyboard; returning false lets the RecyclerView still
        // scroll and take clicks.
        this.resultList.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (GlobalSearchActivity.this.isKeyboardShown()) {
                    GlobalSearchActivity.this.getContext();
                    CommonUtils.hideKeyboard(GlobalSearchActivity.this, GlobalSearchActivity.getSearchEditText(GlobalSearchActivity.this));
                    GlobalSearchActivity.this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
                }
                return false;
            }
        });
        // Transparent entry: the mask is hidden and the tinted bottomLayout closes the activity on
        // tap. Otherwise bottomLayout is opaque and has no click listener, and the visible
        // bottomMask closes the activity.
        if (this.isInitialTransparency) {
            this.bottomMask.setVisibility(View.GONE);
            this.bottomLayout.setBackgroundColor(ContextCompat.getColor(this, com.ralsalia.ui.R.color.tct_stander_mask));
            this.bottomLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    GlobalSearchActivity.this.finish();
                }
            });
        } else {
            this.bottomMask.setVisibility(View.VISIBLE);
            this.bottomLayout.setBackgroundColor(ContextCompat.getColor(this, com.ralsalia.ui.R.color.tct_stander_bg_basic));
            this.bottomLayout.setOnClickListener( null);
        }
        this.bottomMask.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                GlobalSearchActivity.this.finish();
            }
        });
        // Places the spinner for the window mode the activity starts in; onMultiWindowModeChanged
        // keeps it current afterwards.
        updateLoadingMargin(isInMultiWindowMode());

        // Observing with this activity as lifecycle owner limits delivery to while it is alive;
        // finish is posted with runOnUiThread so it runs on the main thread.
        LiveDataBus.get(EventKeys.CLOSE_PAGE, Integer.class).observe(this, new Observer<Integer>() {

            @Override
            public void onChanged(Integer num) {
                GlobalSearchActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        GlobalSearchActivity.this.finish();
                    }
                });
            }
        });
    }

    @Override
    public void onEventChanged(Integer num) {
        // Value 5 shows the external device message and 2 the SD card message; other values are
        // ignored.
        if (num.intValue() == 5) {
            ToastHelper.getInstance().showResource(R.string.external_device_disconnected_new);
        } else if (num.intValue() == 2) {
            ToastHelper.getInstance().showResource(R.string.sd_card_disconnected);
        }
    }

    @Override
    public void finish() {
        super.finish();
        // Passing 0 for both animations removes the exit transition for every finish path,
        // including back, the mask taps and the CLOSE_PAGE event.
        overridePendingTransition(0, 0);
    }

    /**
     * Puts the screen back in search mode: hides the edit title, leaves selection, sets
     * currentMode to 7, refocuses the field and raises the keyboard. Calling it again while
     * already in search mode repeats the same steps.
     */
    public final void restoreTitleBar() {
        this.titleEditLayout.setVisibility(View.GONE);
        this.titleSearchLayout.setVisibility(View.VISIBLE);
        FileListAdapter2 adapter = this.resultAdapter;
        if (adapter != null) {
            adapter.exitSelectionMode();
        }
        this.currentMode = 7;
        getSearchEditText(this).requestFocus();
        getContext();
        CommonUtils.showKeyboardDelayed(this, getSearchEditText(this));
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
    }

    /**
     * One lazily created callback serves every BaseDialog here. Result 1 only dismisses. Result 3
     * dismisses and acts on dialog type 11 (delete), 13 (extract) or 16 (rename). Result 2 cancels the running
     * uiTask.
     */
    public BaseDialog.ButtonListener getDialogCallback() {
        if (this.dialogCallback == null) {
            this.dialogCallback = new BaseDialog.ButtonListener() {
                @Override
                public <T> void onButtonClick(final BaseDialog baseDialog, int resultValues, int dialogType, T t) {
                    if (resultValues == 1) {
                        if (baseDialog != null) {
                            if(null != baseDialog.getDialog()) {
                                baseDialog.getDialog().dismiss();
                            }
                        }

                    } else if (resultValues == 3) {
                        if (baseDialog != null) {
                            if(null != baseDialog.getDialog()){
                                baseDialog.getDialog().dismiss();
                            }

                        }
                        if (dialogType == 11) {
                            // A new task is created for each delete so that uiTask always points
                            // at the operation that onProgress and the cancel button act on.
                            GlobalSearchActivity.setUiTask(GlobalSearchActivity.this,  new FileOperationTask(GlobalSearchActivity.this , GlobalSearchActivity.this));
                            GlobalSearchActivity.getUiTask(GlobalSearchActivity.this).host(GlobalSearchActivity.this);
                            GlobalSearchActivity.getUiTask(GlobalSearchActivity.this).priority(Integer.MAX_VALUE);
                            // The selected list is passed to the task before exitSelectionMode
                            // runs, and the title bar returns to search mode while the delete is
                            // still in progress.
                            GlobalSearchActivity.getUiTask(GlobalSearchActivity.this).execute(new FileOpParams[]{new FileOpParams(11, GlobalSearchActivity.getResultAdapter(GlobalSearchActivity.this).getSelectedList())});
                            GlobalSearchActivity.getResultAdapter(GlobalSearchActivity.this).exitSelectionMode();
                            GlobalSearchActivity.restoreTitleBar(GlobalSearchActivity.this);
                        } else if (dialogType == 13) {
                            // Extract hands the current selection to FilesActivity in interactive
                            // mode 5; the title bar is restored later in onActivityResult.
                            GlobalSearchActivity.startInteractiveMode(GlobalSearchActivity.this, 5);
                        } else if (dialogType == 16) {
                            // The extension-change rename was confirmed; the new name is the payload.
                            GlobalSearchActivity.setUiTask(GlobalSearchActivity.this, new FileOperationTask(GlobalSearchActivity.this, GlobalSearchActivity.this));
                            GlobalSearchActivity.getUiTask(GlobalSearchActivity.this).priority(Integer.MAX_VALUE);
                            GlobalSearchActivity.getUiTask(GlobalSearchActivity.this).execute(new FileOpParams[]{new FileOpParams(16, GlobalSearchActivity.getResultAdapter(GlobalSearchActivity.this).getSelectedList(), (String) t)});
                        }
                    } else if (resultValues == 2 && GlobalSearchActivity.getUiTask(GlobalSearchActivity.this) != null) {
                        GlobalSearchActivity.getUiTask(GlobalSearchActivity.this).cancel(true);
                    }
                }
            };
        }
        return this.dialogCallback;
    }

    /**
     * Only confirm type 3 acts; type 1 falls through. For operation 12 the name is stored and
     * FilesActivity opens in mode 4. For 16, a true z opens a confirmation BaseDialog carrying the
     * new name as payload, which getDialogCallback then runs as dialogType 16; a false z renames
     * at once.
     */
    public EditDialog.ConfirmListener getRenameCallback() {
        if (this.renameCallback == null) {
            this.renameCallback = new EditDialog.ConfirmListener() {
                @Override
                public void onConfirm(int type, int operationType, String arg2, boolean z, boolean z2) {
                    if (type != 1 && type == 3) {
                        if (operationType == 12) {
                            GlobalSearchActivity.setCompressFileName(GlobalSearchActivity.this, arg2);
                            DataHolder.getInstance().setCompressFileName(GlobalSearchActivity.getCompressFileName(GlobalSearchActivity.this));
                            GlobalSearchActivity.startInteractiveMode(GlobalSearchActivity.this, 4);
                        } else if (operationType == 16) {
                            if (z) {
                                BaseDialog baseDialog = new BaseDialog<>();
                                baseDialog.setStartTextRes(R.string.cancel);
                                baseDialog.setEndTextRes(R.string.ok);
                                baseDialog.setTitleRes(R.string.confirm_rename);
                                baseDialog.setMessageRes(R.string.msg_rename_ext);
                                // The payload comes back as the generic argument t in
                                // getDialogCallback, where it is cast to String for the rename.
                                baseDialog.setPayload(arg2);
                                baseDialog.setOperationType(16);
                                baseDialog.setButtonListener(1, GlobalSearchActivity.this.getDialogCallback());
                                baseDialog.setButtonListener(3, GlobalSearchActivity.this.getDialogCallback());
                                BaseDialog.showIfNotAdded(baseDialog, GlobalSearchActivity.this.getSupportFragmentManager(), "tag_delete");
                                return;
                            }
                            GlobalSearchActivity.setUiTask(GlobalSearchActivity.this, new FileOperationTask(GlobalSearchActivity.this, GlobalSearchActivity.this));
                            GlobalSearchActivity.getUiTask(GlobalSearchActivity.this).priority(Integer.MAX_VALUE);
                            GlobalSearchActivity.getUiTask(GlobalSearchActivity.this).execute(new FileOpParams[]{new FileOpParams(16, GlobalSearchActivity.getResultAdapter(GlobalSearchActivity.this).getSelectedList(), arg2)});
                        }
                    }
                }
            };
        }
        return this.renameCallback;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1 is the one startInteractiveMode uses; the result code and data are
        // ignored. After 100 ms, selection ends and search mode returns, but only if an adapter
        // exists.
        if (requestCode == 1) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (GlobalSearchActivity.getResultAdapter(GlobalSearchActivity.this) != null) {
                        GlobalSearchActivity.getResultAdapter(GlobalSearchActivity.this).exitSelectionMode();
                        GlobalSearchActivity.restoreTitleBar(GlobalSearchActivity.this);
                    }
                }
            }, 100);
        }
    }

    @Override
    public void onBackPressed() {
        // In a selection mode, back only returns to search mode; a second back then closes the
        // activity.
        if (this.currentMode == 7) {
            finish();
        } else {
            restoreTitleBar();
        }
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        // The clear button empties the field, which fires onTextChanged with an empty keyword;
        // that path hides the results, stops the spinner and destroys the loader.
        if (id == R.id.global_search_back) {
            finish();
        } else if (id != R.id.global_search_cancel) {
            switch (id) {
                case R.id.iv_bar_close:
                    restoreTitleBar();
                    return;
                case R.id.iv_bar_delete:
                    confirmDelete();
                    return;
                case R.id.iv_bar_more:
                    // Menu items are built from the adapter mode, the selection and its DRM flag;
                    // a chosen row is turned back into an entry value for onMoreAction.
                    if (this.resultAdapter != null) {
                        final FilePopupMenu filePopupMenu = new FilePopupMenu();
                        String[] menuItems = filePopupMenu.buildMenuItems(this, this.resultAdapter.getMode(), this.resultAdapter.getSelectedList(), this.resultAdapter.hasSelectedDrm());
                        final PopupMenuBuilder popupMenuBuilder = PopupMenuBuilder.create(this);
                        popupMenuBuilder.setAnchorView(this.moreButton);
                        popupMenuBuilder.useTextLayout();
                        popupMenuBuilder.setHorizontalAlign(this.resultAdapter.isAllSelected());
                        popupMenuBuilder.setDisplayMode(filePopupMenu.getSelectedCount());
                        popupMenuBuilder.setFilterCopyMove(filePopupMenu.isSpecialFolder());
                        popupMenuBuilder.setItems(menuItems);
                        popupMenuBuilder.setListener(new PopupMenuBuilder.OnItemSelectedListener() {
                            @Override
                            public void onItemSelected(int position) {
                                if (resultAdapter != null) {
                                    onMoreAction(filePopupMenu.getEntryValue(position));
                                }
                            }
                        });
                        popupMenuBuilder.show(true);
                        return;
                    }
                    return;

                case R.id.iv_bar_select:
                    FileListAdapter2 adapter = this.resultAdapter;
                    if (adapter != null) {
                        // Select toggles between selecting everything and clearing the selection,
                        // based on the current all-selected state.
                        if (adapter.isAllSelected()) {
                            this.resultAdapter.deselectAll();
                            return;
                        } else {
                            this.resultAdapter.selectAll();
                            return;
                        }
                    } else {
                        return;
                    }
                case R.id.iv_bar_share:
                    // A rapid repeat returns before restoring the title bar; otherwise the
                    // selection is shared and search mode returns at once.
                    if (CommonUtils.isRapidRepeat()) {
                        return;
                    } else {
                        FileUtils.shareFiles(this, this.resultAdapter.getSelectedList());
                    }
                    restoreTitleBar();
                    return;
                default:
                    return;
            }
        } else {
            this.searchEditText.setText("");
        }
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration configuration) {
        super.onConfigurationChanged(configuration);
        // On tablets the layout constants are recomputed for the current window mode before the
        // layout is applied; with an adapter present, applyLayoutMode runs again after that.
        if (CommonUtils.isTabletChannel(this)) {
            CommonUtils.applyLayoutConstants(this, isInMultiWindowMode());
            applyLayoutMode();
        }
        FileListAdapter2 adapter = this.resultAdapter;
        if (adapter != null) {
            // Rebinds every row unless the item at position 1 has view type -1, the type that the
            // grid lookup stretches over a full row.
            if (-1 != adapter.getItemViewType(1)) {
                this.resultAdapter.notifyDataSetChanged();
            }
            applyLayoutMode();
        }
    }

    @Override
    @NonNull
    public Loader<List<FileInfo>> onCreateLoader(int i, @Nullable Bundle bundle) {

        // Only id 1 is used, and every initLoader and restartLoader call in this class passes a
        // bundle whose "search_content" is the current keyword.
        if (i == 1) {
            return new SearchLoader(this, bundle.getString("search_content"));
        }
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pending spinner messages are removed so none is left queued once the activity is gone.
        SearchHandler searchHandler = this.handler;
        if (searchHandler != null) {
            searchHandler.removeCallbacksAndMessages(null);
        }
        CastShareHelper interactionManager = this.sourceInteractionManager;
        if (interactionManager != null) {
            try {
                // An exception while releasing the helper is logged so the rest of destruction is
                // not interrupted.
                interactionManager.onDestroy();
            } catch (Exception e) {
                Logger.e("GlobalSearchActivity", "SourceInteractionManager onDestroy error: " + e.getMessage());
            }
        }
    }

    @Override
    public void onMultiWindowModeChanged(boolean z) {
        super.onMultiWindowModeChanged(z);
        // Moves the spinner to match the new window mode; see updateLoadingMargin for the two
        // offsets.
        updateLoadingMargin(z);
    }

    @Override
    @RequiresApi(api = 24)
    public void onLoadFinished(@NonNull Loader<List<FileInfo>> loader, List<FileInfo> list) {
        // The adapter is created on the first result, so resultAdapter is null until a search
        // completes, which is why several methods check it before use.
        if (this.resultAdapter == null) {
            SearchResultAdapter searchResultAdapter = new SearchResultAdapter(this, this, this);
            this.resultAdapter = searchResultAdapter;
            searchResultAdapter.setSendListener(new SelectionListener() {
                @Override
                public void onItemsSelected(View view, List<FileInfo> list) {
                    try {
                        if (GlobalSearchActivity.getSourceInteractionManager(GlobalSearchActivity.this) != null) {

                            // Dragging out selected items starts a system drag when the helper can
                            // send files. Otherwise, if a remote touch is active, a ShareFilesTask
                            // sends the files with the helper as its callback. RemoteException and
                            // RuntimeException are only logged.
                            if (GlobalSearchActivity.getSourceInteractionManager(GlobalSearchActivity.this).canSendFile()) {
                                GlobalSearchActivity.getSourceInteractionManager(GlobalSearchActivity.this).prepareDragFiles(0);
                                CommonUtils.startFileDrag(view, list);
                            } else if (GlobalSearchActivity.getSourceInteractionManager(GlobalSearchActivity.this).isRemoteTouching()) {
                                Logger.e("Tablet&Phone", "isRemoteTouching -->true");
                                ShareFilesTask shareFilesTask = new ShareFilesTask(GlobalSearchActivity.this);
                                shareFilesTask.setFiles(list);
                                shareFilesTask.setCallback(GlobalSearchActivity.getSourceInteractionManager(GlobalSearchActivity.this));
                                shareFilesTask.host(GlobalSearchActivity.this);
                                shareFilesTask.priority(Integer.MAX_VALUE);
                                shareFilesTask.execute(new Void[0]);
                            }
                        }

                    } catch (RemoteException e) {
                        Logger.d("isRemoteTouching error " + e.getMessage());
                    } catch (RuntimeException e2) {
                        Logger.d("RuntimeException error " + e2.getMessage());
                    }
                }
            });
            // Mode 7 matches currentMode's search value, so a new adapter starts outside
            // selection.
            this.resultAdapter.setMode(7);
            this.resultList.setAdapter(this.resultAdapter);
        }
        // The keyword and the multi-window empty view flag are set before the file list so that
        // the new rows are bound with them.
        this.resultAdapter.setKeyword(this.keyword);
        this.resultAdapter.setEmptyViewEnabled(isInMultiWindowMode());
        this.resultAdapter.setFiles(list);
        this.resultList.setVisibility(View.VISIBLE);
        this.loadingView.setVisibility(View.GONE);
        // Removing message 1 means the spinner appears only when a load takes longer than the 800
        // ms delay set in onTextChanged.
        this.handler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onLoaderReset(@NonNull Loader<List<FileInfo>> loader) {
    }

    @Override
    public void onPause() {
        super.onPause();
        getContext();
        // The keyboard is hidden on pause; restoreTitleBar and the initial setup raise it again.
        CommonUtils.hideKeyboard(this, getSearchEditText(this));
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The flag is reapplied on every resume so returning from FilesActivity or a share target
        // restores it.
        applySystemUiFlags(true);
    }

    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
        // Under an automated UI exerciser, a change within 2000 ms of the last started search is
        // dropped without touching the results or the loader.
        if (ActivityManager.isUserAMonkey() && System.currentTimeMillis() - lastTextChangeTime < 2000) {
            return;
        }
        FileListAdapter2 adapter = this.resultAdapter;
        if (adapter != null) {
            // Old results are cleared and the list is hidden before any new query runs, so stale
            // rows never show beside the new keyword.
            adapter.clearFiles();
            this.resultList.setVisibility(View.GONE);
        }
        this.keyword = charSequence.toString().trim();
        // A keyword containing any of / \ : * ? " < > | never searches. For example "a/b" cancels
        // the pending spinner, destroys loader 1 and shows the invalid-character toast.
        if (Pattern.compile(".*[/\\\\:*?\"<>|].*").matcher(this.keyword).find()) {
            this.handler.removeCallbacksAndMessages(null);
            this.loadingView.setVisibility(View.GONE);
            LoaderManager.getInstance(this).destroyLoader(1);
            try {
                String string = getString(R.string.invalid_char_prompt);
                if (string != null) {
                    ToastHelper.getInstance().showText(string);
                }
            } catch (Exception e) {
                Logger.d(e.getMessage());
            }
        } else {
            Bundle bundle = new Bundle();
            bundle.putString("search_content", this.keyword);
            // Trimming already happened, so a field holding only spaces counts as empty. The
            // bottom area returns to its initial look, and the clear button, the spinner and the
            // loader all go away.
            if (TextUtils.isEmpty(this.keyword.trim())) {
                if (this.isInitialTransparency) {
                    this.bottomMask.setVisibility(View.GONE);
                    this.bottomLayout.setBackgroundColor(ContextCompat.getColor(this, R.color.tcl_black_30));
                } else {
                    this.bottomMask.setVisibility(View.VISIBLE);
                    this.bottomLayout.setBackgroundColor(ContextCompat.getColor(this, com.ralsalia.ui.R.color.tct_stander_bg_basic));
                }
                this.cancelButton.setVisibility(View.GONE);
                this.handler.removeCallbacksAndMessages(null);
                this.loadingView.setVisibility(View.GONE);
                LoaderManager.getInstance(this).destroyLoader(1);
                return;
            }
            // A non-empty query always makes the bottom area opaque and hides the mask, even when
            // the screen was opened transparent.
            this.bottomLayout.setBackgroundColor(ContextCompat.getColor(this, com.ralsalia.ui.R.color.tct_stander_bg_basic));
            this.bottomMask.setVisibility(View.GONE);
            this.cancelButton.setVisibility(View.VISIBLE);
            // Typing within 500 ms of the last search keeps the earlier spinner message. With
            // keystrokes at t=0 and t=300, the spinner is due at 800; with t=0 and t=600, the
            // second reschedules it to 1400.
            if (System.currentTimeMillis() - this.lastSearchTime > 500) {
                this.handler.removeCallbacksAndMessages(null);
                this.handler.sendEmptyMessageDelayed(1, 800);
            }
            Loader loader = LoaderManager.getInstance(this).getLoader(1);
            if (loader == null || loader.isReset()) {
                // restartLoader is needed once a loader exists, because initLoader would keep the
                // old loader and its old keyword.
                LoaderManager.getInstance(this).initLoader(1, bundle, this);
            } else {
                LoaderManager.getInstance(this).restartLoader(1, bundle, this);
            }
            this.lastSearchTime = System.currentTimeMillis();
            lastTextChangeTime = System.currentTimeMillis();
        }
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
    }

    @Override
    public void afterTextChanged(Editable editable) {
    }

    /**
     * Needs an adapter, since it sends the current selection as a parcelable list; modes used here
     * are 2, 3, 4 (compress) and 5 (extract), and request code 1 is handled in onActivityResult.
     */
    public final void startInteractiveMode(int mode) {
        if (resultAdapter == null) {
            return;
        }
        Intent intent = new Intent(this, FilesActivity.class);
        intent.putExtra("paramsFragmentType", 3);
        intent.putExtra("paramsInteractiveMode", mode);
        intent.putParcelableArrayListExtra("paramsSelectedFiles", resultAdapter.getSelectedList());
        startActivityForResult(intent, 1);
    }

    public void onMoreAction(int resId) {
        FileListAdapter2 adapter = resultAdapter;
        if (adapter == null) {
            return;
        }
        // Entry values come from FilePopupMenu: 9 and 10 open interactive modes 3 and 2; 12 and 16
        // open name dialogs; 13 asks to confirm an extract; 14 and 15 start tasks; 18 adds
        // shortcuts and returns to search mode. Unknown values do nothing.
        switch (resId) {
            case 9:
                startInteractiveMode(3);
                break;
            case 10:
                startInteractiveMode(2);
                break;
            case 12:
                // 压缩
                showOperationDialog(12);
                break;
            case 13:
                // 解压缩
                String substring = ((FileInfo) adapter.getSelectedList().get(0)).fileName;
                String message = String.format(getResources().getString(R.string.extract_content), substring);
                BaseDialog baseDialog = new BaseDialog<>();
                baseDialog.setStartTextRes(R.string.cancel);
                baseDialog.setEndTextRes(R.string.extract);
                baseDialog.setTitleRes(R.string.extract);
                baseDialog.setOperationType(13);
                baseDialog.setMessage(message);
                baseDialog.setButtonListener(1, getDialogCallback());
                baseDialog.setButtonListener(3, getDialogCallback());
                BaseDialog.showIfNotAdded(baseDialog, getSupportFragmentManager(), "tag_delete");
                break;
            case 14:
                //收藏
                uiTask = new FileOperationTask(this, this);
                uiTask.host(this);
                uiTask.priority(Integer.MAX_VALUE);
                uiTask.execute(new FileOpParams[]{new FileOpParams(14, resultAdapter.getSelectedList())});
                break;
            case 15:
                // 详细信息
                uiTask = new FileOperationTask(this, this);
                uiTask.host(this);
                uiTask.priority(Integer.MAX_VALUE);
                uiTask.execute(new FileOpParams[]{new FileOpParams(15, resultAdapter.getSelectedList())});
                break;
            case 16:
                // 重命名
                EditDialog editDialog = new EditDialog();
                editDialog.configureMode(16);
                // The rename field is pre-filled with the name taken from the first selected
                // file's path.
                editDialog.setInitialText(FileUtils.getFileName(this.resultAdapter.getSelectedList().get(0).filePath));
                editDialog.setListener(1, getRenameCallback());
                editDialog.setListener(3, getRenameCallback());
                BaseDialog.showIfNotAdded(editDialog, getSupportFragmentManager(), "tag_edit");
                break;
            case 18:
                FileUtils.addShortcuts(adapter.getSelectedList(), this);
                this.resultAdapter.exitSelectionMode();
                restoreTitleBar();
                break;
            default:
                break;
        }
    }

    public boolean isKeyboardShown() {
        int height = getWindow().getDecorView().getHeight();
        Rect rect = new Rect();
        getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
        // Integer arithmetic: with a decor height of 2400 the threshold is 1600, so a visible
        // frame ending at 1500 counts as keyboard shown and one ending at 2400 does not.
        return height * 2 / 3 > rect.bottom;
    }

    public void updateTitleActions(int mode, int size, boolean enable, boolean selectAll) {
        // Mode 1 shows the selection tools; mode 7 hides them; other modes leave the buttons as
        // they are.
        switch (mode) {
            case 1:
                backButton.setVisibility(View.GONE);
                closeButton.setVisibility(View.VISIBLE);
                shareButton.setVisibility(View.VISIBLE);
                deleteButton.setVisibility(View.VISIBLE);

                // Share needs both the enable flag and a non-empty selection, while delete needs
                // only a selection; a disabled button is drawn at 0.4 alpha and loses its click
                // listener.
                shareButton.setAlpha((enable && size > 0) ? 1.0f : 0.4f);
                deleteButton.setAlpha(size > 0 ? 1.0f : 0.4f);
                shareButton.setOnClickListener((enable && size > 0) ? this : null);
                deleteButton.setOnClickListener(size > 0 ? this : null);

                selectButton.setVisibility(View.VISIBLE);
                selectButton.setImageResource(selectAll ? R.drawable.ic_actionbar_selected : R.drawable.ic_actionbar_unselect);
                selectButton.setContentDescription(getResources().getString(selectAll ? R.string.talkback_select_all : R.string.talkback_unselect_all));

                // In selection mode the path text shows the selected count, for example "3".
                setPathText(String.valueOf(size));
                break;
            case 7:
                closeButton.setVisibility(View.GONE);
                shareButton.setVisibility(View.GONE);
                deleteButton.setVisibility(View.GONE);
                selectButton.setVisibility(View.GONE);
                break;
        }
    }

    public void applyLayoutMode() {
        CommonUtils.applyLayoutConstants(this, isInMultiWindowMode());
        // The grid preference defaults to false, so the list layout is used until it is set.
        Boolean gridMode = (Boolean) PrefsHelper.getInstance().getValue("file_item_show_type_grid", Boolean.FALSE);
        if (gridMode) {
            // 1. 设置左右边距
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) resultList.getLayoutParams();
            if (params != null) {
                params.setMarginStart(CommonUtils.dpToPx(this, MenuConstants.wideColumns));
                params.setMarginEnd(CommonUtils.dpToPx(this, MenuConstants.wideColumns));
                resultList.setLayoutParams(params);
            }
            // 2. 切换为GridLayoutManager
            gridLayoutManager = new PromiseGridLayoutManager(this, MenuConstants.slideshowColumns);
            // Items of view type -1 span the whole row, for example a header in a four-column grid
            // takes all four spans.
            gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    // 类型为-1的项占满整行
                    if (getResultAdapter(GlobalSearchActivity.this).getItemViewType(position) == -1) {
                        return getGridLayoutManager(GlobalSearchActivity.this).getSpanCount();
                    }
                    return 1;
                }
            });
            resultList.setLayoutManager(gridLayoutManager);
            // 3. 设置间隔
            if (gridSpacingDecoration != null) {
                resultList.removeItemDecoration(gridSpacingDecoration);
            }
            gridSpacingDecoration = new SpacingItemDecoration(CommonUtils.dpToPx(this, MenuConstants.narrowColumns));
            resultList.addItemDecoration(gridSpacingDecoration);
        } else {
            // 1. 移除间隔
            if (gridSpacingDecoration != null) {
                // Nulling the field keeps a later grid switch from trying to remove a decoration
                // that is already gone.
                resultList.removeItemDecoration(gridSpacingDecoration);
                gridSpacingDecoration = null;
            }
            // 2. 恢复PromiseLayoutManager
            getContext();
            resultList.setLayoutManager(new PromiseLayoutManager(this));
            // 3. 设置左右边距为0dp
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) resultList.getLayoutParams();
            if (params != null) {
                params.setMarginStart(CommonUtils.dpToPx(this, 0f));
                params.setMarginEnd(CommonUtils.dpToPx(this, 0f));
                resultList.setLayoutParams(params);
            }
        }
    }

    /**
     * Message 1 makes the spinner visible; other messages are ignored. The weak reference lets a
     * delayed message run after the activity is collected without touching it.
     */
    public static class SearchHandler extends Handler {

        public WeakReference<GlobalSearchActivity> activityRef;

        public SearchHandler(GlobalSearchActivity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            GlobalSearchActivity activity = activityRef.get();
            if (activity == null) {
                return;
            }
            switch (msg.what) {
                case 1:
                    getLoadingView(activity).setVisibility(View.VISIBLE);
                    break;
            }
        }
    }

    public final void updateLoadingMargin(boolean isInMultiWindow) {
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) loadingView.getLayoutParams();
        // The spinner sits 110 dp from the top in multi-window mode and 170 dp otherwise;
        // requestLayout applies the changed margin.
        if (isInMultiWindow) {
            layoutParams.topMargin = CommonUtils.dpToPx(this, 110f);
        } else {
            layoutParams.topMargin = CommonUtils.dpToPx(this, 170f);
        }
        loadingView.requestLayout();
    }

    public void setPathText(String text) {
        if (pathText != null) {
            // The typeface is applied on each call before the text, and nothing happens if the
            // view was not found.
            TypefaceHelper.applyT1Typeface(pathText, FileManagerApplication.getInstance(), false);
            pathText.setText(text);
        }
    }

    /**
     * 删除按钮确认对话框
     */
    public void confirmDelete() {
        // At least one item must be selected, because the first name is read even when several are
        // selected.
        int selectResultSzie = resultAdapter.getSelectedList().size();
        String selectResultFirstName = resultAdapter.getSelectedList().get(0).fileName;
        String messageContent;
        if (selectResultSzie == 1) {
            SpannableString spannableString = new SpannableString(selectResultFirstName);
            spannableString.setSpan(new StyleSpan(Typeface.BOLD_ITALIC), 0, selectResultFirstName.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            // A single file gets a message naming it, and several files get the generic
            // multi-delete message.
            messageContent = getResources().getString(R.string.delete_content) + " " + spannableString + "?";
        } else {
            messageContent = getResources().getString(R.string.multi_alert_delete_message);
        }
        BaseDialog baseDialog = new BaseDialog<>();
        baseDialog.setStartTextRes(R.string.cancel);
        baseDialog.setEndTextRes(R.string.delete);
        baseDialog.setMessage(messageContent);
        // Operation type 11 sends the confirm button into the delete branch of getDialogCallback.
        baseDialog.setOperationType(11);
        baseDialog.setButtonListener(1, getDialogCallback());
        baseDialog.setButtonListener(3, getDialogCallback());
        BaseDialog.showIfNotAdded(baseDialog, getSupportFragmentManager(), "tag_delete");
    }

    /**
     * 显示输入名称的编辑对话框(如压缩)
     */
    public void showOperationDialog(int id) {
        FileListAdapter2 adapter = this.resultAdapter;
        if(adapter == null){
            return;
        }
        // Only id 12 gets a default name: the base name of the single selected file, or the
        // archives label for several files. Any other id starts with an empty field.
        String fileName = "";
        if(id == 12){
            if(adapter.getSelectedList().size() == 1 ) {
                fileName = FileUtils.getBaseName(resultAdapter.getSelectedList().get(0).filePath);
            } else {
                fileName = getResources().getString(R.string.category_archives);
            }
        }
        EditDialog editDialog = new EditDialog();
        editDialog.configureMode(id);
        editDialog.setInitialText(fileName);
        // Both buttons route to the shared rename callback, where only type 3 acts, and operation
        // 12 stores the name before starting interactive mode 4.
        editDialog.setListener(1, getRenameCallback());
        editDialog.setListener(3, getRenameCallback());
        BaseDialog.showIfNotAdded(editDialog, getSupportFragmentManager(), "tag_edit");
    }

    /**
     *处理执行后的结果
     */
    public void showResultToast(FileOpResult fileOpResult) {
        // Only delete (11) and favourite (14) show a success toast; onStarted calls this for every
        // type, and other types show nothing.
        int resultType = fileOpResult.getType();
        switch (resultType) {
            case 11:  //删除
                ToastHelper.getInstance().showResource(R.string.deleted);
                break;
            case 14:   //收藏
                ToastHelper.getInstance().showResource(R.string.main_save_favourites_success);
                break;
        }
    }
}
