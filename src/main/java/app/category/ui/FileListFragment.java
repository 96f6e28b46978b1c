/*
 * Lets the user pick a destination folder for copying, moving, compressing or extracting a list of
 * selected files (interactive modes 2 to 5). When an SD card or OTG volume is mounted, it first
 * shows a storage chooser with used and total sizes, which a StorageInfoTask measures through
 * buildStorageInfo; otherwise it opens phone storage directly. openStorage, onItemClick and
 * isAlive all move between folders through navigateTo, which keeps rootPath, surfingTag,
 * excludedPath and the path bar in step. The floating button calls confirmSelection, which filters
 * selectedFiles and hands the chosen full path to FilesActivity.updateFileList. Its activity calls
 * cast to FilesActivity, so the host must be one.
 */
package app.category.ui;

import android.os.Bundle;
import android.os.StatFs;
import android.os.storage.StorageManager;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.lifecycle.Observer;

import app.EventKeys;
import app.LiveDataBus;
import app.activity.ActivityStack;
import app.activity.StoragePaths;
import app.activity.StorageStatsSource;
import app.files.adapter.PathAdapter;
import app.filemanager.util.CommonUtils;
import app.filemanager.util.FileSizeFormatter;
import app.filemanager.util.Logger;
import app.filemanager.util.PrivateStorageInfo;

import com.obdarel.filemanager.model.FileInfo;
import com.obdarel.filemanager.model.StorageInfo;
import com.obdarel.filemanager.task.UITask;
import com.obdarel.filemanager.ui.AlbumDetailsActivity;
import com.obdarel.filemanager.ui.FilesActivity;
import com.obdarel.filemanager.ui.GlobalSearchActivity;
import com.tcl.tct.filemanager.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class FileListFragment extends FilesListFragment {
    public ImageView floatingActionButton;
    /**
     * Set in initView when neither SD nor OTG is mounted; with no chooser to return to, backing
     * out of the storage root leaves the picker.
     */
    public boolean noStorageMode = false;
    public LinearLayout storageInfoContainer;
    public RelativeLayout phoneContainer;
    public RelativeLayout sdContainer;
    public RelativeLayout externalContainer;
    public TextView phoneUsedTv;
    public TextView sdInfoTv;
    public TextView externalInfoTv;
    /**
     * The files being acted on, from the "select_files" argument; showItems marks them in the
     * adapter, and removeExcludedFiles may drop entries before confirmSelection passes the list
     * on.
     */
    public List<FileInfo> selectedFiles;
    /**
     * Root folder of the storage being browsed; isAlive clears it when it reopens the chooser and,
     * when it is empty, leaves the picker.
     */
    public String rootPath = "";
    /**
     * A selected folder the user has navigated into; for copy and move, confirmSelection removes
     * it from selectedFiles and reports that it did.
     */
    public String excludedPath = "";
    /**
     * True while the storage chooser is shown; it is saved in onSaveInstanceState, and
     * onFirstResume checks it before restoring a browsed path.
     */
    public boolean chooseContainerVisible = true;
    /**
     * One of the "fragment_type_..." keys; it decides where onLoad and resetActivityState return
     * to and which activities confirmSelection closes.
     */
    public String fragmentType = "";

    /**
     * Builds the picker for the main file list screen, so leaving it returns to the file list
     * fragment.
     */
    public static FileListFragment newFileListInstance(int intaractiveMode, ArrayList<FileInfo> files) {
        FileListFragment fragment = newInstance("fragment_type_file_list", intaractiveMode, files);
        return fragment;
    }

    /**
     * onActivityCreated reads these arguments back; a missing "interactive_mode" there falls back
     * to 2, copy.
     */
    public static FileListFragment newInstance(String type, int intaractiveMode, ArrayList<FileInfo> files) {
        FileListFragment fragment = new FileListFragment();
        Bundle data = new Bundle();
        data.putString("key_fragment_type", type);
        data.putInt("interactive_mode", intaractiveMode);
        data.putParcelableArrayList("select_files", files);
        fragment.setArguments(data);
        return fragment;
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        // Only the adapter's base path and the chooser flag are written here; the current-path,
        // mode and surfing-tag keys that onFirstResume reads are not written by this method.
        super.onSaveInstanceState(outState);
        if (this.pathAdapter != null) {
            String currentBasePath = this.pathAdapter.getBasePath();
            outState.putString("savedBundleRootPath", currentBasePath);
        }
        outState.putBoolean("chooseContainerVisible", this.chooseContainerVisible);
    }

    @Override
    public void onFirstResume() {
        // onSaveInstanceState, isAlive and updatePathBar all guard against pathAdapter being null.
        this.pathAdapter = new PathAdapter(this);
        this.pathList.setAdapter(this.pathAdapter);
        // With SD or OTG mounted, the chooser from initView stays up unless a saved state names a
        // browsed path; with neither mounted, the phone root opens at once.
        if (StoragePaths.getInstance().isSdMounted() || StoragePaths.getInstance().isOtgMounted()) {
            if (this.savedState != null) {
                String currentPath = this.savedState.getString("savedBundleCurrentPath");
                this.interactiveMode = this.savedState.getInt("savedBundleIntercativeMode");
                hideProgress();
                // Restores browsing only when a current path was saved and the chooser was not
                // showing; otherwise the chooser stays and nothing is navigated.
                if (!TextUtils.isEmpty(currentPath) && !this.chooseContainerVisible) {
                    // -100 is the phone tag that openStorage also uses, so a missing saved tag
                    // shows the phone icon in the path bar.
                    this.surfingTag = this.savedState.getInt("savedBundleSurfingTag", -100);
                    this.storageInfoContainer.setVisibility(8);
                    if (getActivity() != null) {
                        ((FilesActivity) getActivity()).showMoreButton();
                    }
                    updateFabIcon();
                    this.rootPath = this.savedState.getString("savedBundleRootPath");
                    navigateTo(this.rootPath, currentPath);
                    return;
                }
                return;
            }
            return;
        }
        openStorage(false, false);
    }

    @Override
    public void hideProgress() {
        // Sets the page title from the mode: 3 gives move, 4 compress, 5 extract, and 2 or any
        // other value gives copy.
        if (getActivity() != null) {
            String pageTitle = getResources().getString(R.string.copy_to);
            if (this.interactiveMode == 3) {
                pageTitle = getResources().getString(R.string.move_to);
            } else if (this.interactiveMode == 4) {
                pageTitle = getResources().getString(R.string.main_compress_to);
            } else if (this.interactiveMode == 5) {
                pageTitle = getResources().getString(R.string.main_extract_to);
            }
            ((FilesActivity) getActivity()).setPathText(pageTitle);
        }
    }

    @Override
    public void navigateTo(String rootPath, String path) {
        // Clears the current list before switching folders.
        showEmptyView();
        getPresenter().setCurrentPath(path);
        this.pathAdapter.setPaths(rootPath, path);
        String currentFullPath = this.pathAdapter.getFullPath();
        // showItems registers selectedFiles as the adapter's search results, so this asks whether
        // the target folder is itself a selected file; if so it becomes excludedPath, otherwise
        // excludedPath is cleared only when the full path contains the target and is itself a
        // selected item.
        if (!getAdapter().isInSearchResults(path)) {
            if (currentFullPath.contains(path) && getAdapter().isInSearchResults(currentFullPath)) {
                this.excludedPath = "";
            }
        } else {
            this.excludedPath = path;
        }
        this.rootPath = rootPath;
        // Dropping every pending message before posting the 800 ms one means quick successive
        // navigations leave only the last message pending.
        this.handler.removeCallbacksAndMessages(null);
        this.handler.sendEmptyMessageDelayed(1, 800L);
        updatePathBar();
    }

    @Override
    public void showItems(List<FileInfo> files) {
        // Marks the selected files in the adapter after each listing, which navigateTo's
        // isInSearchResults checks rely on; a null or empty selection skips this.
        super.showItems(files);
        if (this.selectedFiles != null && this.selectedFiles.size() > 0) {
            getAdapter().setSearchResults(this.selectedFiles);
        }
    }

    @Override
    public void onLoad() {
        // Hides the FAB, then restores the screen by fragmentType the same way resetActivityState
        // does; global search and album image hosts are finished rather than switched.
        if (getActivity() != null) {
            hideFab();
            ((FilesActivity) getActivity()).setToolbarMode(7);
            ((FilesActivity) getActivity()).restoreTitle();
            if ("fragment_type_file_list".equals(this.fragmentType)) {
                ((FilesActivity) getActivity()).showFileListFragment();
            } else if ("fragment_type_category_file".equals(this.fragmentType)) {
                ((FilesActivity) getActivity()).showCategoryFragment();
            } else if ("fragment_type_global_search".equals(this.fragmentType) || "fragment_type_album_image".equals(this.fragmentType)) {
                getActivity().finish();
            } else if ("fragment_type_category_image".equals(this.fragmentType)) {
                ((FilesActivity) getActivity()).setToolbarMode(6);
                ((FilesActivity) getActivity()).showCategoryImageFragment();
            }
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (getActivity() != null && getArguments() != null) {
            // The mode defaults to 2, copy, and the toolbar is switched to the same mode number
            // below.
            this.interactiveMode = getArguments().getInt("interactive_mode", 2);
            this.fragmentType = getArguments().getString("key_fragment_type");
            this.selectedFiles = getArguments().getParcelableArrayList("select_files");
            hideProgress();
            ((FilesActivity) getActivity()).setToolbarMode(this.interactiveMode);
            // noStorageMode is set in initView; while it is true, the more button is not hidden
            // here because browsing starts at the phone root.
            if (!this.noStorageMode && getActivity() != null) {
                ((FilesActivity) getActivity()).hideMoreButton();
            }
        }
    }

    @Override
    public void onItemClick(int group, int pos) {
        FileInfo info = getAdapter().getFile(pos);
        // Folders are entered within the same storage root; files are opened by the presenter
        // instead of being chosen as the destination.
        if (info.isDirectory) {
            navigateTo(this.rootPath, info.filePath);
        } else {
            getPresenter().openFile(info);
        }
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        // The storage rows map to openStorage flags: phone (false, false), SD (true, false) and
        // OTG (false, true).
        switch (v.getId()) {
            case R.id.floating_action_button:
                confirmSelection();
                return;
            case R.id.storage_info_external_container:
                openStorage(false, true);
                return;
            case R.id.storage_info_phone_container:
                openStorage(false, false);
                return;
            case R.id.storage_info_sd_container:
                openStorage(true, false);
                return;
            default:
                return;
        }
    }

    /**
     * Picks the path and surfingTag: phone -100, SD -101, OTG -102; OTG is checked last, so it
     * would win if both flags were true. It then hides the chooser and shows the FAB with the
     * mode's icon.
     */
    public final void openStorage(boolean sdClick, boolean externalClick) {
        String filePath = StoragePaths.getInstance().getPhonePath();
        this.surfingTag = -100;
        if (sdClick) {
            filePath = StoragePaths.getInstance().getSdPath();
            this.surfingTag = -101;
        }
        if (externalClick) {
            filePath = StoragePaths.getInstance().getOtgPath();
            this.surfingTag = -102;
        }
        this.storageInfoContainer.setVisibility(8);
        this.chooseContainerVisible = false;
        if (getActivity() != null) {
            ((FilesActivity) getActivity()).showMoreButton();
        }
        updateFabIcon();
        this.rootPath = filePath;
        // Opens the storage root as both root and current folder; navigateTo stores that root back
        // into rootPath.
        navigateTo(getCurrentRootPath(), getCurrentRootPath());
    }

    @Override
    public void initView(View view, Bundle savedInstanceState) {
        super.initView(view, savedInstanceState);
        // The home icon and its arrow are hidden, so the path bar here begins at a storage root.
        view.findViewById(R.id.path_iv_home).setVisibility(8);
        view.findViewById(R.id.home_arrow).setVisibility(8);
        this.storageInfoContainer = (LinearLayout) view.findViewById(R.id.storage_info_container);
        this.phoneContainer = (RelativeLayout) view.findViewById(R.id.storage_info_phone_container);
        this.sdContainer = (RelativeLayout) view.findViewById(R.id.storage_info_sd_container);
        this.externalContainer = (RelativeLayout) view.findViewById(R.id.storage_info_external_container);
        this.phoneUsedTv = (TextView) view.findViewById(R.id.storage_info_phone_used_tv);
        this.sdInfoTv = (TextView) view.findViewById(R.id.storage_info_sd_info_tv);
        this.externalInfoTv = (TextView) view.findViewById(R.id.storage_info_external_info_tv);
        this.floatingActionButton = (ImageView) view.findViewById(R.id.floating_action_button);
        this.floatingActionButton.setOnClickListener(this);
        this.phoneContainer.setOnClickListener(this);
        this.sdContainer.setOnClickListener(this);
        this.externalContainer.setOnClickListener(this);
        // With neither volume mounted, the chooser is skipped and the FAB is shown now;
        // onFirstResume then opens the phone root.
        if (!StoragePaths.getInstance().isSdMounted() && !StoragePaths.getInstance().isOtgMounted()) {
            this.noStorageMode = true;
            this.storageInfoContainer.setVisibility(8);
            this.chooseContainerVisible = false;
            updateFabIcon();
            if (getActivity() != null) {
                ((FilesActivity) getActivity()).showMoreButton();
            }
        } else {
            // Only mounted volumes get a chooser row; the phone row is always kept.
            this.sdContainer.setVisibility(StoragePaths.getInstance().isSdMounted() ? 0 : 8);
            this.externalContainer.setVisibility(StoragePaths.getInstance().isOtgMounted() ? 0 : 8);
            this.storageInfoContainer.setVisibility(0);
            this.chooseContainerVisible = true;
            if (getActivity() != null) {
                ((FilesActivity) getActivity()).hideMoreButton();
            }
            // Storage sizes are measured in a background task at top priority, because
            // buildStorageInfo reads the volumes' file systems.
            StorageInfoTask task = new StorageInfoTask();
            task.host(this.context);
            task.setTag("get copy storage info");
            task.priority(Integer.MAX_VALUE);
            task.execute(new String[0]);
        }
        // Restores only the flag, overriding what the branch above set; the chooser's visibility
        // is not changed from it.
        if (savedInstanceState != null) {
            this.chooseContainerVisible = savedInstanceState.getBoolean("chooseContainerVisible");
        }
    }

    // Back handling: goes one folder up, or back to the storage chooser from a storage root
    @Override
    public boolean isAlive() {
        String currentPath;
        // Without a path adapter the current path is taken as empty.
        if (this.pathAdapter == null) {
            currentPath = "";
        } else {
            currentPath = this.pathAdapter.getFullPath();
        }
        // An empty rootPath means no storage is open, so back leaves the picker through
        // resetActivityState.
        if (TextUtils.isEmpty(this.rootPath)) {
            resetActivityState();
        } else if (this.rootPath.equals(currentPath)) {
            // At the storage root without a chooser, the picker is left; otherwise the chooser is
            // shown again, rootPath is cleared and the list and FAB are hidden.
            if (this.noStorageMode) {
                if (getActivity() != null) {
                    ((FilesActivity) getActivity()).showMoreButton();
                }
                resetActivityState();
            } else {
                this.sdContainer.setVisibility(StoragePaths.getInstance().isSdMounted() ? 0 : 8);
                this.externalContainer.setVisibility(StoragePaths.getInstance().isOtgMounted() ? 0 : 8);
                this.storageInfoContainer.setVisibility(0);
                this.chooseContainerVisible = true;
                this.rootPath = "";
                this.filesList.setVisibility(8);
                hideFab();
                if (getActivity() != null) {
                    ((FilesActivity) getActivity()).hideMoreButton();
                }
            }
        } else {
            // Goes one level up by cutting at the last slash; for example
            // "/storage/emulated/0/DCIM/Camera/" loses its trailing slash and then becomes
            // "/storage/emulated/0/DCIM".
            if (currentPath.endsWith("/")) {
                currentPath = currentPath.substring(0, currentPath.length() - 1);
            }
            String lastPath = currentPath.substring(0, currentPath.lastIndexOf("/"));
            navigateTo(this.rootPath, lastPath);
        }
        // Returns true in every branch.
        return true;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // observe(this, ...) ties the observer to this fragment's lifecycle, so it stops receiving
        // once the fragment is destroyed.
        LiveDataBus.get(EventKeys.STORAGE_CHANGED, Integer.class).observe(this, new Observer<Integer>() {
            @Override
            public void onChanged(Integer integer) {
                // Event 5 hides the OTG row and event 2 hides the SD row; if that volume is the
                // one being browsed, browsing falls back to the phone root. Event 1 re-derives
                // both rows from the current mount state, and other values are ignored.
                if (integer.intValue() == 5) {
                    FileListFragment.this.externalContainer.setVisibility(8);
                    if (FileListFragment.this.surfingTag == -102) {
                        FileListFragment.this.openStorage(false, false);
                    }
                } else if (integer.intValue() == 2) {
                    FileListFragment.this.sdContainer.setVisibility(8);
                    if (FileListFragment.this.surfingTag == -101) {
                        FileListFragment.this.openStorage(false, false);
                    }
                } else if (integer.intValue() == 1) {
                    FileListFragment.this.sdContainer.setVisibility(StoragePaths.getInstance().isSdMounted() ? 0 : 8);
                    FileListFragment.this.externalContainer.setVisibility(StoragePaths.getInstance().isOtgMounted() ? 0 : 8);
                }
            }
        });
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Every fragment type except category image gets the more button back when this view is
        // destroyed.
        if (!"fragment_type_category_image".equals(this.fragmentType) && getActivity() != null) {
            ((FilesActivity) getActivity()).showMoreButton();
        }
    }

    public final void updatePathBar() {
        // Full opacity marks the current folder as the storage root, and deeper folders dim the
        // root icon to half; tags other than -100 to -102 leave the icon unchanged.
        if (this.pathAdapter != null && getCurrentRootPath() != null && getCurrentRootPath().equals(this.pathAdapter.getFullPath())) {
            this.rootIcon.setAlpha(1.0f);
        } else {
            this.rootIcon.setAlpha(0.5f);
        }
        if (this.surfingTag == -102) {
            this.rootIcon.setImageResource(R.drawable.ic_pathbar_otg);
        } else if (this.surfingTag == -101) {
            this.rootIcon.setImageResource(R.drawable.ic_pathbar_sd);
        } else if (this.surfingTag == -100) {
            this.rootIcon.setImageResource(R.drawable.ic_pathbar_phone);
        }
    }

    public final void resetActivityState() {
        // Toolbar mode 7 and the original title are restored before switching screens, and
        // category image then overrides the mode with 6; unknown types get only the toolbar and
        // title reset.
        if (getActivity() != null) {
            ((FilesActivity) getActivity()).setToolbarMode(7);
            ((FilesActivity) getActivity()).restoreTitle();
            if ("fragment_type_file_list".equals(this.fragmentType)) {
                ((FilesActivity) getActivity()).showFileListFragment();
            } else if ("fragment_type_category_file".equals(this.fragmentType)) {
                ((FilesActivity) getActivity()).showCategoryFragment();
            } else if ("fragment_type_global_search".equals(this.fragmentType) || "fragment_type_album_image".equals(this.fragmentType)) {
                getActivity().finish();
            } else if ("fragment_type_category_image".equals(this.fragmentType)) {
                ((FilesActivity) getActivity()).setToolbarMode(6);
                ((FilesActivity) getActivity()).showCategoryImageFragment();
            }
        }
    }

    public final boolean removeExcludedFiles() {
        // Each storage's Android folder path is built so it can be dropped from the selection; the
        // SD and OTG paths stay empty when unmounted, and the isEmpty checks keep those empty
        // strings from matching.
        String phoneAndroidPath = StoragePaths.getInstance().getPhonePath() + app.constants.StoragePaths.androidDir;
        String sdAndroidPath = "";
        String otgAndroidPath = "";
        if (StoragePaths.getInstance().isSdMounted()) {
            sdAndroidPath = StoragePaths.getInstance().getSdPath() + app.constants.StoragePaths.androidDir;
        }
        if (StoragePaths.getInstance().isOtgMounted()) {
            otgAndroidPath = StoragePaths.getInstance().getOtgPath() + app.constants.StoragePaths.androidDir;
        }
        // Needs a non-null selectedFiles; Iterator.remove lets entries be removed during the loop
        // without a ConcurrentModificationException.
        Iterator<FileInfo> it = this.selectedFiles.iterator();
        boolean isSelectedContainsThisFolder = false;
        while (it.hasNext()) {
            String filePath = it.next().filePath;
            // A selected folder the user is inside when confirming is dropped, and the return
            // value reports that; Android folder entries are dropped without being reported.
            if (filePath.equals(this.excludedPath)) {
                it.remove();
                if (!isSelectedContainsThisFolder) {
                    isSelectedContainsThisFolder = true;
                }
            } else if ((!TextUtils.isEmpty(sdAndroidPath) && filePath.equals(sdAndroidPath)) || ((!TextUtils.isEmpty(otgAndroidPath) && filePath.equals(otgAndroidPath)) || filePath.equals(phoneAndroidPath))) {
                it.remove();
            }
        }
        return isSelectedContainsThisFolder;
    }

    /**
     * Runs off the UI thread to fill a StorageInfo for the chooser rows, then writes their texts
     * in onPostExecute.
     */
    public class StorageInfoTask extends UITask<String, Integer, StorageInfo> {

        @Override
        @RequiresApi(api = 23)
        public StorageInfo doInBackground(String... strings) {
            StoragePaths storagePaths = StoragePaths.getInstance();
            StorageInfo storageInfo = new StorageInfo();
            // Context.getSystemService(Class) is an API 23 call, matching the annotation above.
            StorageManager stm = FileListFragment.this.context.getSystemService(StorageManager.class);
            StorageStatsSource dataSource = new StorageStatsSource(stm);
            PrivateStorageInfo privateStorageInfo = PrivateStorageInfo.load(dataSource);
            // Phone used space is total minus free from PrivateStorageInfo; for example,
            // 64,000,000,000 total and 20,000,000,000 free gives 44,000,000,000 used, labelled
            // with the "used" string.
            double usedStorageSpace = privateStorageInfo.totalBytes - privateStorageInfo.freeBytes;
            storageInfo.setPhoneUsedSpaceStr(FileSizeFormatter.formatSize(FileListFragment.this.context, (long) usedStorageSpace) + " " + FileListFragment.this.context.getResources().getString(R.string.storage_used));
            // In a Russian locale the total is shown without the "total" suffix; the SD and OTG
            // totals below follow the same rule.
            if (CommonUtils.isRussianLocale()) {
                storageInfo.setPhoneTotalSpaceStr(FileSizeFormatter.formatSize(FileListFragment.this.context, privateStorageInfo.totalBytes));
            } else {
                storageInfo.setPhoneTotalSpaceStr(FileSizeFormatter.formatSize(FileListFragment.this.context, privateStorageInfo.totalBytes) + " " + FileListFragment.this.context.getResources().getString(R.string.storage_total));
            }
            storageInfo.setPhoneUsedSpace((long) usedStorageSpace);
            storageInfo.setPhoneTotalSpace(privateStorageInfo.totalBytes);
            storageInfo.setSDMounted(storagePaths.isSdMounted());
            storageInfo.setOTGMounted(storagePaths.isOtgMounted());
            if (storagePaths.isSdMounted()) {
                // buildStorageInfo fills both the SD and OTG fields from one path, so only the SD
                // pair is copied here and only the OTG pair further down.
                StorageInfo sdStorageInfo = FileListFragment.this.buildStorageInfo(storagePaths, storagePaths.getSdPath());
                storageInfo.setSdUsedSpace(sdStorageInfo.getSdUsedSpace());
                storageInfo.setSdTotalSpace(sdStorageInfo.getSdTotalSpace());
                storageInfo.setSdUsedSpaceStr(sdStorageInfo.getSdUsedSpaceStr() + " " + FileListFragment.this.context.getResources().getString(R.string.storage_used));
                if (CommonUtils.isRussianLocale()) {
                    storageInfo.setSdTotalSpaceStr(sdStorageInfo.getSdTotalSpaceStr());
                } else {
                    storageInfo.setSdTotalSpaceStr(sdStorageInfo.getSdTotalSpaceStr() + " " + FileListFragment.this.context.getResources().getString(R.string.storage_total));
                }
            }
            if (storagePaths.isOtgMounted()) {
                StorageInfo otgStorageInfo = FileListFragment.this.buildStorageInfo(storagePaths, storagePaths.getOtgPath());
                storageInfo.setOtgUsedSpace(otgStorageInfo.getOtgUsedSpace());
                storageInfo.setOtgTotalSpace(otgStorageInfo.getOtgTotalSpace());
                storageInfo.setOtgUsedSpaceStr(otgStorageInfo.getOtgUsedSpaceStr() + " " + FileListFragment.this.context.getResources().getString(R.string.storage_used));
                if (CommonUtils.isRussianLocale()) {
                    storageInfo.setOtgTotalSpaceStr(otgStorageInfo.getOtgTotalSpaceStr());
                } else {
                    storageInfo.setOtgTotalSpaceStr(otgStorageInfo.getOtgTotalSpaceStr() + " " + FileListFragment.this.context.getResources().getString(R.string.storage_total));
                }
            }
            return storageInfo;
        }

        @Override
        public void onPostExecute(StorageInfo mStorageInfo) {
            super.onPostExecute(mStorageInfo);
            // Results are dropped if the fragment is no longer visible; the SD and OTG texts are
            // set even when unmounted, as initView has hidden their rows.
            if (FileListFragment.this.isVisible()) {
                FileListFragment.this.phoneUsedTv.setText(mStorageInfo.getPhoneUsedSpaceStr() + "/" + mStorageInfo.getPhoneTotalSpaceStr());
                FileListFragment.this.sdInfoTv.setText(mStorageInfo.getSdUsedSpaceStr() + "/" + mStorageInfo.getSdTotalSpaceStr());
                FileListFragment.this.externalInfoTv.setText(mStorageInfo.getOtgUsedSpaceStr() + "/" + mStorageInfo.getOtgTotalSpaceStr());
            }
        }
    }

    /**
     * Measures one volume root with StatFs and File.getFreeSpace, then writes the same numbers
     * into the SD fields and the OTG fields for whichever is mounted, regardless of which path was
     * given. An unmounted path or a failed read leaves the total and free space at 0, so used is
     * 0.
     */
    public final StorageInfo buildStorageInfo(StoragePaths storagePaths, String rootPath) {
        StorageInfo mStorageInfo = new StorageInfo();
        long total = 0;
        long measuredTotal = 0;
        long availble = 0;
        long blockSize = 0;
        long blockCount = 0;
        try {
            // Reads the volume once, when it is mounted
            if (measuredTotal <= 0 && StoragePaths.getInstance().isMounted(rootPath)) {
                StatFs statFs = new StatFs(rootPath);
                try {
                    blockSize = statFs.getBlockSizeLong();
                    // File.getFreeSpace gives the volume's unallocated bytes, which is used as the
                    // free amount.
                    availble = new File(rootPath).getFreeSpace();
                    blockCount = statFs.getBlockCountLong();
                } catch (Exception e) {
                    Logger.error(e.getMessage());
                }
                // Size is block size times block count; for example, 4096-byte blocks times
                // 1,000,000 blocks gives 4,096,000,000 bytes. If either read throws, the earlier
                // values stay, so measuredTotal stays 0.
                measuredTotal = blockSize * blockCount;
            }
            total = measuredTotal;
        } catch (Exception e) {
            Logger.error(e.getMessage());
        }
        if (storagePaths.isSdMounted()) {
            // Used is total minus free; with the 4,096,000,000-byte example and 1,000,000,000
            // free, used is 3,096,000,000.
            long sdUsedSize = total - availble;
            mStorageInfo.setSdUsedSpace(sdUsedSize);
            mStorageInfo.setSdTotalSpace(total);
            mStorageInfo.setSdUsedSpaceStr(FileSizeFormatter.formatSize(this.context, sdUsedSize));
            mStorageInfo.setSdTotalSpaceStr(FileSizeFormatter.formatSize(this.context, total));
        }
        if (storagePaths.isOtgMounted()) {
            long sdUsedSize2 = total - availble;
            mStorageInfo.setOtgUsedSpace(sdUsedSize2);
            mStorageInfo.setOtgTotalSpace(total);
            mStorageInfo.setOtgUsedSpaceStr(FileSizeFormatter.formatSize(this.context, sdUsedSize2));
            mStorageInfo.setOtgTotalSpaceStr(FileSizeFormatter.formatSize(this.context, total));
        }
        return mStorageInfo;
    }

    public final void confirmSelection() {
        if (getActivity() != null) {
            boolean isSelectedContainsThisFolder = false;
            // Excluded-path filtering applies only to copy (2) and move (3); compress and extract
            // pass the list on unchanged.
            if (this.interactiveMode == 2 || this.interactiveMode == 3) {
                isSelectedContainsThisFolder = removeExcludedFiles();
            }
            hideFab();
            ((FilesActivity) getActivity()).setToolbarMode(7);
            // When the picker came from global search or album details, that activity and its
            // duplicates in ActivityStack are finished before the result is handed to
            // FilesActivity.
            if ("fragment_type_global_search".equals(this.fragmentType)) {
                ActivityStack.getInstance().finishActivityByClass(GlobalSearchActivity.class);
                ActivityStack.getInstance().finishDuplicateActivity();
            }
            if ("fragment_type_album_image".equals(this.fragmentType)) {
                ActivityStack.getInstance().finishActivityByClass(AlbumDetailsActivity.class);
                ActivityStack.getInstance().finishDuplicateActivity();
            }
            ((FilesActivity) getActivity()).updateFileList(this.pathAdapter.getFullPath(), this.selectedFiles, this.interactiveMode, isSelectedContainsThisFolder);
        }
    }

    public final void showFab() {
        // Null-checked, so calling it before initView has bound the button does nothing.
        if (this.floatingActionButton != null) {
            this.floatingActionButton.startAnimation(AnimationUtils.loadAnimation(this.context, R.anim.float_btn_show));
            this.floatingActionButton.setVisibility(0);
        }
    }

    public final void hideFab() {
        // Null-checked like showFab, so it is harmless before initView.
        if (this.floatingActionButton != null) {
            this.floatingActionButton.startAnimation(AnimationUtils.loadAnimation(this.context, R.anim.float_btn_hide));
            this.floatingActionButton.setVisibility(8);
        }
    }

    public final void updateFabIcon() {
        // Uses the button without a null check, so it must run after initView; modes outside 2 to
        // 5 keep the last icon, and the FAB is shown in every case.
        switch (this.interactiveMode) {
            case 2:
                this.floatingActionButton.setImageResource(R.drawable.fab_copy_select);
                break;
            case 3:
                this.floatingActionButton.setImageResource(R.drawable.fab_cut_select);
                break;
            case 4:
                this.floatingActionButton.setImageResource(R.drawable.fab_compress_select);
                break;
            case 5:
                this.floatingActionButton.setImageResource(R.drawable.fab_uncompress_select);
                break;
        }
        showFab();
    }
}
