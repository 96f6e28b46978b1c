/*
 * Hosts file-browsing and category screens in one content container and drives a shared toolbar
 * and inline search bar for them. initViews picks the first fragment from the "paramsFragmentType"
 * extra (default 2, the path list). Later calls replace, add or stack fragments under the tags
 * "tag_file_list", "tag_category", "tag_category_image" and "tag_copy_move", and record the newest
 * one in currentTag, which decides where typed search text goes and is saved across recreation.
 * Toolbar taps other than back and cancel go to the visible fragments that implement ViewActions.
 * The "foldername" and "path" extras open a storage path directly, and the flags fromShortcut,
 * fromSharePath and fromHome decide where back leads.
 */
package com.obdarel.filemanager.ui;

import android.app.ActivityManager;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.Observer;

import app.LiveDataBus;
import app.EventKeys;
import app.activity.ActivityStack;
import app.activity.StoragePaths;
import app.base.ViewActions;
import app.dialog.BaseDialog;
import app.dialog.DetailDialog;
import app.dialog.EditDialog;
import app.dialog.LoadingDialog;
import app.dialog.PathChooserDialog;
import app.dialog.ProgressDialog;
import app.dialog.SortDialog;
import app.category.ui.CategoryFilesFragment2;
import app.category.ui.FileListFragment;
import app.category.ui.FilesListFragment;
import app.category.ui.ImageCategoryFragment;
import app.explorer.core.util.ActivityUtils;
import app.filemanager.util.CommonUtils;
import app.filemanager.util.DataHubReporter;
import app.filemanager.util.Logger;
import app.filemanager.util.ToastHelper;
import app.filemanager.util.TypefaceHelper;

import com.obdarel.filemanager.FileManagerApplication;
import com.obdarel.filemanager.base.BaseActivity;
import com.obdarel.filemanager.model.FileInfo;
import com.tcl.tct.filemanager.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The activity is the click listener for every toolbar and search-bar button, so onClick and
 * dispatchToolbarAction are the single entry point for those taps.
 */
public class FilesActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Trimmed search text from the latest change made in search mode; it is set even when the text
     * holds a forbidden character, and it stays null until the first such change.
     */
    public String keyword;
    /**
     * True only between enterSearchMode and hideSearchView; while false the text watcher ignores
     * edits apart from updating lastChangeTime. It is reset to false on recreation.
     */
    public boolean inSearchMode = false;
    /**
     * Title that restoreTitle writes back to the path text; saved under "fm:tite" and read back in
     * initViews.
     */
    public String pendingTitle = "";
    public ImageView selectButton;
    public ImageView backButton;
    public ImageView shareButton;
    public ImageView deleteButton;
    public ImageView searchButton;
    public ImageView moreButton;
    public ImageView closeButton;
    public EditText searchText;
    public TextView pathText;
    /**
     * Set when the activity was opened for a shortcut folder; together with fromSharePath it makes
     * onBackPressed return to HomeActivity instead of using goBackToHome.
     */
    public boolean fromShortcut = false;
    public boolean fromSharePath = false;
    public boolean fromHome = false;
    /**
     * Tag of the fragment most recently put in front; the text watcher uses it to find the
     * fragment that receives search queries.
     */
    public String currentTag;
    /**
     * Time in milliseconds of the last text change that got past the monkey throttle; -1 means
     * none yet.
     */
    public long lastChangeTime = -1L;

    /**
     * Uses a count of 0 and no select-all, so in mode 1 share and delete would be dimmed and not
     * clickable.
     */
    public void setToolbarMode(int mode) {
        updateToolbar(mode, 0, false, false);
    }

    /**
     * Mode 1 is selection with counts; modes 2 to 5 show only close and more; mode 6 shows back
     * and search; mode 7 adds more to mode 6. Any other value leaves every button as it was.
     */
    public void updateToolbar(int mode, int selectedCount, boolean selectable, boolean isAllSelect) {
        switch (mode) {
            case 1:
                closeButton.setVisibility(View.VISIBLE);
                backButton.setVisibility(View.GONE);
                shareButton.setVisibility(View.VISIBLE);
                deleteButton.setVisibility(View.VISIBLE);
                // Share needs both a selectable set and a count above zero, delete only a count.
                // For example, selectable false with count 3 leaves share at 0.4 alpha with no
                // listener while delete is opaque and clickable.
                shareButton.setAlpha((selectable && selectedCount > 0) ? 1f : 0.4f);
                deleteButton.setAlpha(selectedCount > 0 ? 1f : 0.4f);
                // Clearing the listener is what makes a dimmed button ignore taps; alpha alone
                // would not stop them.
                shareButton.setOnClickListener((selectable && selectedCount > 0) ? this : null);
                deleteButton.setOnClickListener(selectedCount > 0 ? this : null);
                searchButton.setVisibility(View.GONE);
                selectButton.setVisibility(View.VISIBLE);
                moreButton.setVisibility(View.VISIBLE);
                selectButton.setImageResource(isAllSelect ?
                        R.drawable.ic_actionbar_selected : R.drawable.ic_actionbar_unselect);
                selectButton.setContentDescription(getResources().getString(isAllSelect ?
                        R.string.talkback_select_all : R.string.talkback_unselect_all));
                // In selection mode the title bar shows the selected count, for example "3",
                // instead of a path.
                setPathText(String.valueOf(selectedCount));
                break;
            case 2:
            case 3:
            case 4:
            case 5:
                closeButton.setVisibility(View.VISIBLE);
                backButton.setVisibility(View.GONE);
                shareButton.setVisibility(View.GONE);
                deleteButton.setVisibility(View.GONE);
                searchButton.setVisibility(View.GONE);
                selectButton.setVisibility(View.GONE);
                moreButton.setVisibility(View.VISIBLE);
                break;
            case 6:
                backButton.setVisibility(View.VISIBLE);
                closeButton.setVisibility(View.GONE);
                shareButton.setVisibility(View.GONE);
                deleteButton.setVisibility(View.GONE);
                searchButton.setVisibility(View.VISIBLE);
                selectButton.setVisibility(View.GONE);
                moreButton.setVisibility(View.GONE);
                break;
            case 7:
                backButton.setVisibility(View.VISIBLE);
                closeButton.setVisibility(View.GONE);
                shareButton.setVisibility(View.GONE);
                deleteButton.setVisibility(View.GONE);
                searchButton.setVisibility(View.VISIBLE);
                selectButton.setVisibility(View.GONE);
                moreButton.setVisibility(View.VISIBLE);
                break;
            default:
                break;
        }
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_files;
    }

    @Override
    public void initViews(Bundle savedInstanceState) {
        setStatusBarColor(com.ralsalia.ui.R.color.tct_stander_bg_basic);
        // A list opens browsing, with back, search and more; its fragment may set another mode.
        setToolbarMode(7);
        // Only a fresh start builds the first fragment; on recreation the fragment manager brings
        // back the old fragments itself, so only the tag and title are read from the bundle.
        if (savedInstanceState == null) {
            // Types 3 and 5 both use "tag_copy_move" and differ only in the first argument to
            // FileListFragment.newInstance; an unknown type adds nothing and commits an empty
            // transaction.
            int paramsType = getIntent().getIntExtra("paramsFragmentType", 2);
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            if (paramsType == 2) {
                currentTag = "tag_file_list";
                ft.add(R.id.files_content_container, FilesListFragment.newInstance(getIntent()),
                        "tag_file_list");
            } else if (paramsType == 1) {
                currentTag = "tag_category";
                ft.add(R.id.files_content_container, CategoryFilesFragment2.fromIntent(getIntent()),
                        "tag_category");
            } else if (paramsType == 4) {
                currentTag = "tag_category_image";
                ft.add(R.id.files_content_container, new ImageCategoryFragment(),
                        "tag_category_image");
            } else if (paramsType == 3) {
                currentTag = "tag_copy_move";
                ft.add(R.id.files_content_container, FileListFragment.newInstance("fragment_type_global_search",
                        getIntent().getIntExtra("paramsInteractiveMode", 2),
                        getIntent().getParcelableArrayListExtra("paramsSelectedFiles")),
                        "tag_copy_move");
            } else if (paramsType == 5) {
                currentTag = "tag_copy_move";
                ft.add(R.id.files_content_container, FileListFragment.newInstance("fragment_type_album_image",
                        getIntent().getIntExtra("paramsInteractiveMode", 2),
                        getIntent().getParcelableArrayListExtra("paramsSelectedFiles")),
                        "tag_copy_move");
            }
            // commitAllowingStateLoss does not throw if the state has already been saved, at the
            // cost of losing this change if the activity is then destroyed.
            ft.commitAllowingStateLoss();
        } else {
            currentTag = savedInstanceState.getString("fm:curfam");
            pendingTitle = savedInstanceState.getString("fm:tite");
            // After recreation search mode is off and fromHome is forced true, so goBackToHome
            // later starts HomeActivity instead of using default back handling.
            inSearchMode = false;
            fromHome = true;
        }
        if (getIntent().getBooleanExtra("sign_close_other_fileActivity", false)) {
            ActivityStack.getInstance().finishDuplicateActivity();
        }
        // Both calls run on every initViews and each acts only when its extra is non-empty; the
        // path one then replaces the fragment added above.
        openFolderFromShortcut();
        openPathFromIntent();
    }

    /**
     * check from other fileManager path
     */
    public final void openPathFromIntent() {
        // The "path" extra is relative to the external storage root: "Download" becomes
        // "<root>/Download", and if that file does not exist the root itself is opened.
        if (getIntent() != null && !TextUtils.isEmpty(getIntent().getStringExtra("path"))) {
            fromSharePath = true;
            // StoragePaths must be initialized before openPath asks it whether the path is on SD
            // or OTG storage.
            if (!StoragePaths.getInstance().isInitialized()) {
                StoragePaths.getInstance().init();
            }
            String storagePath = Environment.getExternalStorageDirectory().getAbsolutePath();
            String path = getIntent().getStringExtra("path");
            Logger.debugWithTag("checkIsFromShareApp", "receive path : " + path);
            File file = new File(storagePath + File.separator + path);
            if (file.exists()) {
                openPath(storagePath + File.separator + path);
            } else {
                openPath(storagePath);
            }
            // After opening, the global search and web transport activities and any duplicate of
            // this activity are finished, so back from here does not land on them.
            ActivityStack.getInstance().finishActivityByClass(GlobalSearchActivity.class);
            ActivityStack.getInstance().finishActivityBySimpleName("WebTransportActivity");
            ActivityStack.getInstance().finishDuplicateActivity();
        }
    }

    @Override
    public void initData() {
        // Views are looked up here, so the toolbar methods and setPathText only work after
        // initData has run; setPathText and setPendingTitle check for null, the button methods do
        // not.
        pathText = (TextView) findViewById(R.id.tv_bar_path);
        backButton = (ImageView) findViewById(R.id.iv_bar_back);
        closeButton = (ImageView) findViewById(R.id.iv_bar_close);
        shareButton = (ImageView) findViewById(R.id.iv_bar_share);
        deleteButton = (ImageView) findViewById(R.id.iv_bar_delete);
        searchButton = (ImageView) findViewById(R.id.iv_bar_search);
        moreButton = (ImageView) findViewById(R.id.iv_bar_more);
        searchText = (EditText) findViewById(R.id.inner_search_text);
        selectButton = (ImageView) findViewById(R.id.iv_bar_select);

        backButton.setOnClickListener(this);
        shareButton.setOnClickListener(this);
        closeButton.setOnClickListener(this);
        deleteButton.setOnClickListener(this);
        searchButton.setOnClickListener(this);
        moreButton.setOnClickListener(this);
        selectButton.setOnClickListener(this);
        findViewById(R.id.inner_search_back).setOnClickListener(this);
        findViewById(R.id.inner_search_cancel).setOnClickListener(this);

        // In right-to-left layouts both back arrows get their own auto-mirrored drawable so they
        // point the right way.
        if (CommonUtils.isRtlLayout(this)) {
            Drawable drawableRes = ContextCompat.getDrawable(this, R.drawable.ic_actionbar_back);
            if (drawableRes != null) {
                drawableRes.setAutoMirrored(true);
                backButton.setImageDrawable(drawableRes);
            }
            Drawable drawableRes2 = ContextCompat.getDrawable(this, R.drawable.ic_actionbar_back);
            if (drawableRes2 != null) {
                drawableRes2.setAutoMirrored(true);
                ((ImageView) findViewById(R.id.inner_search_back)).setImageDrawable(drawableRes2);
            }
        }

        searchText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                // Under monkey testing a change within 2000 ms of the last accepted one is
                // dropped; returning before the timestamp update means dropped changes do not
                // extend the wait.
                if (ActivityManager.isUserAMonkey()
                        && (System.currentTimeMillis() - lastChangeTime) < 2000) {
                    return;
                }
                if (inSearchMode) {
                    keyword = charSequence.toString().trim();
                    // The pattern matches any text that contains one of / \ : * ? " < > |. For
                    // example "a*b" shows the invalid-character toast and returns without
                    // forwarding the query or touching the cancel button.
                    Pattern mPattern = Pattern.compile(".*[/\\\\:*?\"<>|].*");
                    Matcher mMatcher = mPattern.matcher(keyword);
                    if (mMatcher.find()) {
                        try {
                            String invalidPrompt = getString(R.string.invalid_char_prompt);
                            if (invalidPrompt != null) {
                                ToastHelper.getInstance().showText(invalidPrompt);
                            }
                        } catch (Exception e) {
                            Logger.error(e.getMessage());
                        }
                        return;
                    }
                    // Only the category and image-category fragments get live queries; with any
                    // other tag the query is not forwarded, but the cancel button is still
                    // updated.
                    if (!TextUtils.isEmpty(currentTag)) {
                        if ("tag_category".equals(currentTag)) {
                            CategoryFilesFragment2 fragment =
                                    (CategoryFilesFragment2) getSupportFragmentManager()
                                            .findFragmentByTag("tag_category");
                            if (fragment != null) {
                                fragment.onSearchQueryChanged(keyword);
                            }
                        } else if ("tag_category_image".equals(currentTag)) {
                            ImageCategoryFragment fragment = (ImageCategoryFragment) getSupportFragmentManager()
                                    .findFragmentByTag("tag_category_image");
                            if (fragment != null) {
                                fragment.onSearchQueryChanged(keyword);
                            }
                        }
                    }
                    // The cancel button is shown first and hidden again when the trimmed keyword
                    // is empty, so it is visible only while there is something to clear.
                    findViewById(R.id.inner_search_cancel).setVisibility(View.VISIBLE);
                    if (TextUtils.isEmpty(keyword.trim())) {
                        findViewById(R.id.inner_search_cancel).setVisibility(View.GONE);
                    }
                }
                lastChangeTime = System.currentTimeMillis();
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });
    }

    @Override
    public void onPermissionsGranted() {
        // Entry from a browser replaces the container content with a category fragment built from
        // a fresh intent carrying load tag 3, not from the activity's own intent.
        if (getIntent() != null && getIntent().getBooleanExtra("paramsIsEnterFromBrowser",
                false)) {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            Intent intent = new Intent();
            intent.putExtra("categoryFilesLoadTag", 3);
            currentTag = "tag_category";
            ft.replace(R.id.files_content_container, CategoryFilesFragment2.fromIntent(intent),
                    "tag_category");
            ft.commitAllowingStateLoss();
        }
        // A shared path is opened again once permissions are granted, so a path that arrived
        // before permission was given still gets loaded.
        if (getIntent() != null && !TextUtils.isEmpty(getIntent().getStringExtra("path"))) {
            openPathFromIntent();
        }
    }

    @Override
    public void onEventChanged(Integer storageType) {
        // Storage type 5 shows the external-device disconnect toast and 2 the SD-card one; other
        // values show nothing.
        if (storageType.intValue() == 5) {
            ToastHelper.getInstance().showResource(R.string.external_device_disconnected_new);
        } else if (storageType.intValue() == 2) {
            ToastHelper.getInstance().showResource(R.string.sd_card_disconnected);
        }
    }

    /**
     * The category fragment is hidden rather than removed so it keeps its state. Because the add
     * goes on the back stack, popping it removes the file list and shows the category again.
     */
    public void showCategoryFiles(int loadPathType, ArrayList<FileInfo> fileList) {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        CategoryFilesFragment2 fragment = (CategoryFilesFragment2) getSupportFragmentManager()
                .findFragmentByTag("tag_category");
        if (fragment != null) {
            ft.hide(fragment);
        }
        currentTag = "tag_copy_move";
        ft.add(R.id.files_content_container, FileListFragment.newInstance("fragment_type_category_file",
                loadPathType, fileList), "tag_copy_move");
        ft.addToBackStack(null);
        ft.commitAllowingStateLoss();
    }

    /**
     * Same pattern as showCategoryFiles for the image category: hide, add a file list, and push
     * one back-stack entry that undoes both.
     */
    public void showCategoryImages(int loadPathType, ArrayList<FileInfo> fileList) {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ImageCategoryFragment fragment = (ImageCategoryFragment) getSupportFragmentManager()
                .findFragmentByTag("tag_category_image");
        if (fragment != null) {
            ft.hide(fragment);
        }
        currentTag = "tag_copy_move";
        ft.add(R.id.files_content_container, FileListFragment.newInstance("fragment_type_category_image",
                loadPathType, fileList), "tag_copy_move");
        ft.addToBackStack(null);
        ft.commitAllowingStateLoss();
    }

    /**
     * Unlike openPath this adds a new path list on top of what is there, without a back-stack
     * entry, and sets "report_load_status", which updateFileList pairs with an observer on
     * FILE_LIST_LOAD_STATUS.
     */
    public void addFileListFragment(String path) {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        Intent intent = new Intent(this, FilesActivity.class);
        // -100 is the default, -101 marks SD and -102 USB OTG.
        int loadPathType = -100;
        if (StoragePaths.getInstance().isSdPath(path)) {
            loadPathType = -101;
        } else if (StoragePaths.getInstance().isOtgPath(path)) {
            loadPathType = -102;
        }
        intent.putExtra("report_load_status", true);
        intent.putExtra("SURFINGTAG", loadPathType);
        intent.putExtra("SURFINGPATH", path);
        currentTag = "tag_file_list";
        ft.add(R.id.files_content_container, FilesListFragment.newInstance(intent), "tag_file_list");
        ft.commitAllowingStateLoss();
    }

    /**
     * Hides the path list and stacks a copy/move list over it. Popping the entry, as
     * updateFileList does, shows the hidden list again.
     */
    public void showCopyMoveFiles(int loadPathType, ArrayList<FileInfo> fileList) {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        FilesListFragment fragment = (FilesListFragment) getSupportFragmentManager()
                .findFragmentByTag("tag_file_list");
        if (fragment != null) {
            ft.hide(fragment);
        }
        currentTag = "tag_copy_move";
        ft.add(R.id.files_content_container, FileListFragment.newFileListInstance(loadPathType, fileList),
                "tag_copy_move");
        ft.addToBackStack(null);
        ft.commitAllowingStateLoss();
    }

    /**
     * Replaces whatever is shown with a path list built from the activity's current intent;
     * onNewIntent uses this when no shortcut folder is given.
     */
    public void showFileList() {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        Intent intent = getIntent();
        currentTag = "tag_file_list";
        ft.replace(R.id.files_content_container, FilesListFragment.newInstance(intent), "tag_file_list");
        ft.commitAllowingStateLoss();
    }

    /**
     * If a path list exists, the copy/move entry is popped and the paste runs on that list.
     * Otherwise a new list is added at targetPath and the paste waits for its first load-status
     * event.
     */
    public void updateFileList(String targetPath, List<FileInfo> fileList, int mode, boolean needResetList) {
        FilesListFragment fragment = (FilesListFragment) getSupportFragmentManager().
                findFragmentByTag("tag_file_list");
        //paste to the path, current is FileListFragment of copy to
        if (fragment != null) {
            // Popping the entry from showCopyMoveFiles removes the copy/move list and undoes the
            // hide of the path list.
            getSupportFragmentManager().popBackStack();
            currentTag = "tag_file_list";
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            fragment.handlePaste(targetPath, fileList, mode, needResetList);
            ft.show(fragment);
            ft.commit();
        } else {
            // The added list carries "report_load_status", which pairs it with the observer
            // registered just below.
            addFileListFragment(targetPath);
            LiveDataBus.get(EventKeys.FILE_LIST_LOAD_STATUS, Boolean.class)
                    .observe(this, new Observer<Boolean>() {
                        @Override
                        public void onChanged(Boolean isSuccess) {
                            // One event per paste: this observer is dropped at once, so it neither
                            // runs again nor pops the back stack at a later paste.
                            LiveDataBus.get(EventKeys.FILE_LIST_LOAD_STATUS, Boolean.class)
                                    .removeObservers(FilesActivity.this);
                            getSupportFragmentManager().popBackStack();
                            // On failure only the back stack is popped; no paste runs and no
                            // fragments are removed.
                            if (isSuccess) {
                                FilesListFragment fragment = (FilesListFragment) getSupportFragmentManager().
                                        findFragmentByTag("tag_file_list");
                                if (fragment != null) {
                                    fragment.handlePaste(targetPath, fileList, mode, needResetList);
                                }
                                // Walking from the top, every category, image-category and
                                // copy/move fragment is removed, so only path lists stay. For
                                // example [category, copy_move, file_list] leaves just file_list.
                                List<Fragment> fragmentList = getSupportFragmentManager().getFragments();
                                if (fragmentList.size() > 0) {
                                    FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                                    for (int i = (fragmentList.size() - 1); i >= 0; i--) {
                                        Fragment fragment_check = fragmentList.get(i);
                                        if ("tag_category".equals(fragment_check.getTag())
                                                || "tag_copy_move".equals(fragment_check.getTag())
                                                || "tag_category_image"
                                                .equals(fragment_check.getTag())) {
                                            ft.remove(fragment_check);
                                        }
                                    }
                                    ft.commit();
                                }
                            }

                        }
                    });

        }
    }

    /**
     * BackToHome.
     */
    public void goBackToHome() {
        // With fromHome set, HomeActivity is started with FLAG_ACTIVITY_CLEAR_TOP, which drops the
        // activities above an existing HomeActivity, and this activity fades out. Otherwise
        // default back handling runs, which pops a fragment back-stack entry before it finishes
        // the activity.
        if (fromHome) {
            Intent intent = new Intent(this, HomeActivity.class);
            intent.addFlags(
                    Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            overridePendingTransition(0, R.anim.fade_out);
            finish();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * finishToHome.
     */
    public void finishToHome() {
        // Unlike goBackToHome this always finishes; HomeActivity is started first only when
        // fromHome is set.
        if (fromHome) {
            Intent intent = new Intent(this, HomeActivity.class);
            intent.addFlags(
                    Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            overridePendingTransition(0, R.anim.fade_out);
        }
        finish();
    }

    public void allowScreenOff() {
        // Undoes keepScreenOn; the two calls add and clear the same window flag.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    public void hideSearchView() {
        // The keyboard is hidden only if the search bar was showing, but the bars are swapped and
        // search mode cleared in every case.
        if (findViewById(R.id.inner_search_view).getVisibility() == View.VISIBLE) {
            hideKeyboard();
        }
        findViewById(R.id.inner_search_view).setVisibility(View.GONE);
        findViewById(R.id.layout_bar_normal_mode).setVisibility(View.VISIBLE);
        inSearchMode = false;
    }

    public void hideKeyboard() {
        CommonUtils.hideKeyboard(getContext(), searchText);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
    }

    @Override
    public void onBackPressed() {
        // Does nothing while the activity is invalid.
        if (!ActivityUtils.isActivityInvalid(this)) {
            // Normal launches go through goBackToHome. Shortcut or shared-path launches go back to
            // an existing HomeActivity and select its home tab, or start a new one with no
            // animation when none is in the stack.
            if (!fromShortcut && !fromSharePath) {
                goBackToHome();
            } else {
                if (ActivityStack.getInstance().findActivityBySimpleName(HomeActivity.class.getSimpleName()) != null) {
                    super.onBackPressed();
                    HomeActivity activity = (HomeActivity) ActivityStack
                            .getInstance().findActivityBySimpleName("HomeActivity");
                    if (activity != null) {
                        activity.selectHomeTab();
                    }
                } else {
                    Intent intent = new Intent(this, HomeActivity.class);
                    startActivity(intent);
                    overridePendingTransition(0, 0);
                    finish();
                }
            }
        }
    }

    @Override
    public void onClick(View view) {
        // The toolbar back arrow and the search-bar back arrow both go through onBackPressed, so
        // they follow the same home-or-default rule.
        switch (view.getId()) {
            case R.id.iv_bar_back:
            case R.id.inner_search_back:
                onBackPressed();
                break;
            case R.id.inner_search_cancel:
                clearSearchText();
                break;
            // Every other button is forwarded to the visible fragments.
            default:
                dispatchToolbarAction(view.getId());
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent must come first so openFolderFromShortcut and showFileList read the new extras
        // and not the ones from the first launch.
        setIntent(intent);
        if (intent != null && !TextUtils.isEmpty(getIntent().getStringExtra("foldername"))) {
            openFolderFromShortcut();
        } else {
            showFileList();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        applySystemUiFlags(true);
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // "fm:curfam" and "fm:tite" are read back in initViews when the activity is recreated.
        outState.putString("fm:curfam", currentTag);
        outState.putBoolean("fm:istsm", inSearchMode);
        outState.putString("fm:tite", pendingTitle);
        // The keyboard is hidden as the state is saved, so it is not left open over a stopped
        // screen.
        hideKeyboard();
    }

    public final void openFolderFromShortcut() {
        // Resets the toolbar and search bar and dismisses any open delete, edit, path-chooser,
        // detail, loading or sort dialog, so the folder does not open behind one.
        if (getIntent() != null && !TextUtils.isEmpty(getIntent().getStringExtra("foldername"))) {
            String path = getIntent().getStringExtra("foldername");
            if (!StoragePaths.getInstance().isInitialized()) {
                StoragePaths.getInstance().init();
            }
            Logger.debug("shortcut path: " + path);
            fromShortcut = true;
            setToolbarMode(7);
            hideSearchView();

            FragmentManager fragmentManager = getSupportFragmentManager();
            BaseDialog deleteDialog = (BaseDialog) fragmentManager.findFragmentByTag("tag_delete");
            if (deleteDialog != null && deleteDialog.isAdded()) {
                deleteDialog.dismissAllowingStateLoss();
            }
            EditDialog editDialog = (EditDialog) fragmentManager.findFragmentByTag("tag_edit");
            if (editDialog != null && editDialog.isAdded()) {
                editDialog.dismissAllowingStateLoss();
            }
            PathChooserDialog pathDialog = (PathChooserDialog) fragmentManager.findFragmentByTag("tag_choose");
            if (pathDialog != null && pathDialog.isAdded()) {
                pathDialog.dismissAllowingStateLoss();
            }
            DetailDialog detailDialog = (DetailDialog) fragmentManager.findFragmentByTag("detail_dialog_tag");
            if (detailDialog != null && detailDialog.isAdded()) {
                detailDialog.dismissAllowingStateLoss();
            }
            LoadingDialog loadingDialog = (LoadingDialog) fragmentManager.findFragmentByTag("tag_loading");
            if (loadingDialog != null && loadingDialog.isAdded()) {
                loadingDialog.dismissAllowingStateLoss();
            }
            SortDialog sortDialog = (SortDialog) fragmentManager.findFragmentByTag("sort_dialog_tag");
            if (sortDialog != null && sortDialog.isAdded()) {
                sortDialog.dismissAllowingStateLoss();
            }

            // A missing folder falls back to the root of the OTG or SD storage it belongs to if
            // that storage is mounted, and to the phone root otherwise; the "shortcut does not
            // exist" toast is posted 500 ms later.
            File file = new File(path);
            if (!file.exists()) {
                if (StoragePaths.getInstance().isOtgMounted()
                        && StoragePaths.getInstance().isOtgPath(path)) {
                    path = StoragePaths.getInstance().getOtgPath();
                } else if (StoragePaths.getInstance().isSdMounted()
                        && StoragePaths.getInstance().isSdPath(path)) {
                    path = StoragePaths.getInstance().getSdPath();
                } else {
                    path = StoragePaths.getInstance().getPhonePath();
                }
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        ToastHelper.getInstance()
                                .showResource(R.string.shortcut_no_exist);
                    }
                }, 500);
            }
            // If a visible path list already shows this path, or a progress dialog is open over
            // it, the method returns early; the "foldername" extra is then left as it was.
            Fragment fragment = getSupportFragmentManager().findFragmentByTag("tag_file_list");
            if (fragment != null && fragment.isVisible() && fragment instanceof FilesListFragment) {
                FilesListFragment filesListFragment = (FilesListFragment) fragment;
                filesListFragment.dismissPopupWindow();
                if (TextUtils.equals(path, filesListFragment.getCurrentRecorder().currentAbsolutePath)) {
                    Logger.info("FilesActivity.checkShortCut"
                            + " loadPath is showing, so over!");
                    return;
                }
                ProgressDialog progressDialog = (ProgressDialog) getSupportFragmentManager()
                        .findFragmentByTag("tag_progress");
                if (progressDialog != null && progressDialog.isAdded() && progressDialog.isShowing()) {
                    return;
                }
            }

            Fragment fragment2 = getSupportFragmentManager().findFragmentByTag("tag_category");
            if (fragment2 != null && fragment2.isVisible() && fragment2 instanceof CategoryFilesFragment2) {
                CategoryFilesFragment2 categoryFilesFragment = (CategoryFilesFragment2) fragment2;
                categoryFilesFragment.dismissPopupWindow();
            }

            openPath(path);
            // Clearing the extra means a later call with this same intent does not open the folder
            // again.
            getIntent().putExtra("foldername", "");
            // As for shared paths, the global search and web transport activities are finished so
            // back does not land on them.
            ActivityStack.getInstance().finishActivityByClass(GlobalSearchActivity.class);
            ActivityStack.getInstance().finishActivityBySimpleName("WebTransportActivity");
        }
    }

    /**
     * Replaces the container content with a path list and adds no back-stack entry. SD paths get
     * type -101, OTG paths -102 and all others -100, and the SD check runs first.
     */
    public void openPath(String path) {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        Intent intent = new Intent(this, FilesActivity.class);
        int loadPathType = -100;
        if (StoragePaths.getInstance().isSdPath(path)) {
            loadPathType = -101;
        } else if (StoragePaths.getInstance().isOtgPath(path)) {
            loadPathType = -102;
        }
        intent.putExtra("SURFINGTAG", loadPathType);
        intent.putExtra("SURFINGPATH", path);
        currentTag = "tag_file_list";
        ft.replace(R.id.files_content_container, FilesListFragment.newInstance(intent), "tag_file_list");
        ft.commitAllowingStateLoss();
    }

    /**
     * Returns null until a change has been typed in search mode.
     */
    public String getSearchKeyword() {
        return keyword;
    }

    public void clearSearchText() {
        // Setting text only when non-empty avoids a needless watcher callback.
        if (!TextUtils.isEmpty(searchText.getText().toString())) {
            searchText.setText("");
        }
    }

    public final void dispatchToolbarAction(int itemId) {
        // Walks the fragments from the top and calls the action on every visible fragment that
        // implements ViewActions, not just the first one found.
        List<Fragment> fragmentList = getSupportFragmentManager().getFragments();
        if (fragmentList.size() > 0) {
            for (int i = (fragmentList.size() - 1); i >= 0; i--) {
                Fragment fragment = fragmentList.get(i);
                if (fragment != null && fragment.isVisible()) {
                    if (fragment instanceof ViewActions) {
                        switch (itemId) {
                            case R.id.iv_bar_share:
                                // Share, delete, more and search return early on a rapid repeat
                                // tap; select and close are not throttled.
                                if (CommonUtils.isRapidRepeat()) {
                                    return;
                                }
                                ((ViewActions) fragment).onClear();
                                break;
                            case R.id.iv_bar_delete:
                                if (CommonUtils.isRapidRepeat()) {
                                    return;
                                }
                                ((ViewActions) fragment).onSelect();
                                break;
                            case R.id.iv_bar_more:
                                if (CommonUtils.isRapidRepeat()) {
                                    return;
                                }
                                ((ViewActions) fragment).onItemClick(moreButton);
                                break;
                            case R.id.iv_bar_search:
                                if (CommonUtils.isRapidRepeat()) {
                                    return;
                                }
                                DataHubReporter.getInstance(this).recordFrequency(1,
                                        "FM_Search_Inner_Storage");
                                ((ViewActions) fragment).onDismiss();
                                break;
                            case R.id.iv_bar_select:
                                ((ViewActions) fragment).onRefresh();
                                break;
                            case R.id.iv_bar_close:
                                ((ViewActions) fragment).onLoad();
                                break;
                            default:
                                break;
                        }
                    }
                }
            }
        }

    }

    public void setPathText(String path) {
        // The T1 typeface is applied on every call, before the text is set.
        if (pathText != null) {
            TypefaceHelper.applyT1Typeface(pathText, FileManagerApplication.getInstance(), false);
            pathText.setText(path);
        }
    }

    public void setPendingTitle(String title) {
        // The title is stored only after the views are bound, that is, once pathText is set.
        if (pathText != null) {
            this.pendingTitle = title;
        }
    }

    public void setSearchHint(int resid) {
        if (searchText != null) {
            searchText.setHint(resid);
        }
    }

    public void setSearchButtonVisible(boolean visible) {
        // INVISIBLE keeps the button's space, so the toolbar layout does not shift.
        searchButton.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    public void showCategoryFragment() {
        // Popping the entry from showCategoryFiles removes the stacked list and shows the category
        // again. The search bar is reopened if its adapter is still searching.
        getSupportFragmentManager().popBackStack();
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        CategoryFilesFragment2 fragment = (CategoryFilesFragment2) getSupportFragmentManager()
                .findFragmentByTag("tag_category");
        if (fragment != null) {
            currentTag = "tag_category";
            if (fragment.getAdapter().isSearching()) {
                enterSearchMode();
            }
            fragment.updateLayoutManager();
            ft.show(fragment);
        }
    }

    public void showCategoryImageFragment() {
        // Same as showCategoryFragment for images, with null checks on the search panel and its
        // adapter before asking whether a search is running.
        getSupportFragmentManager().popBackStack();
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ImageCategoryFragment fragment = (ImageCategoryFragment) getSupportFragmentManager()
                .findFragmentByTag("tag_category_image");
        if (fragment != null) {
            currentTag = "tag_category_image";
            if (fragment.getSearchPanel() != null
                    && fragment.getSearchPanel().getAdapter() != null
                    && fragment.getSearchPanel().getAdapter().isSearching()) {
                enterSearchMode();
            }
            ft.show(fragment);
        }
    }

    public void showSoftKeyboard() {
        // Asking for a visible soft-input state backs up the delayed show call.
        CommonUtils.showKeyboardDelayed(getContext(), searchText);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
    }

    public void showMoreButton() {
        moreButton.setVisibility(View.VISIBLE);
    }

    public void hideMoreButton() {
        moreButton.setVisibility(View.GONE);
    }

    public void keepScreenOn() {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    public void showFileListFragment() {
        // Pops the copy/move entry, which shows the hidden path list again, then refreshes that
        // list's layout manager.
        getSupportFragmentManager().popBackStack();
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        FilesListFragment fragment = (FilesListFragment) getSupportFragmentManager().
                findFragmentByTag("tag_file_list");
        if (fragment != null) {
            currentTag = "tag_file_list";
            fragment.refreshLayoutManager();
            ft.show(fragment);
        }
    }

    public void enterSearchMode() {
        // The flag is set last, so the text watcher starts forwarding text only once the bar is
        // shown and focused.
        findViewById(R.id.inner_search_view).setVisibility(View.VISIBLE);
        findViewById(R.id.layout_bar_normal_mode).setVisibility(View.GONE);
        searchText.requestFocus();
        showSoftKeyboard();
        inSearchMode = true;
    }

    public boolean isKeyboardShown() {
        // The keyboard counts as shown when the visible frame ends above two-thirds of the window
        // height. For example, a height of 2400 gives a threshold of 1600, so a bottom of 1300
        // returns true. The multiply comes before the integer divide.
        Rect r = new Rect();
        final int actualHeight = getWindow().getDecorView().getHeight();
        getWindow().getDecorView().getWindowVisibleDisplayFrame(r);
        return ((actualHeight * 2 / 3) > r.bottom);
    }

    public void restoreTitle() {
        // An empty pending title leaves the current path text unchanged.
        if (!TextUtils.isEmpty(pendingTitle)) {
            setPathText(pendingTitle);
        }
    }
}
