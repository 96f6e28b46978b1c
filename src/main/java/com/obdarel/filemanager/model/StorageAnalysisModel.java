/*
 * Builds storage breakdowns for the phone, an SD card and an OTG drive and publishes them through
 * LiveData. refreshData resets all shared state and starts six CategorySizeTask instances, one per
 * id in loadIds, each given this model as its listener, and onLoadFinished collects their results.
 * On the sixth callback, AnalysisStorageTask sorts each volume's items by category and appends an
 * "other" item (id 7) and a free-space item (id 8). It also sets a used/total summary string and
 * posts the list of volumes. getAnalysisLiveData must have been called before that post, since the
 * LiveData is created only there.
 */
package com.obdarel.filemanager.model;

import android.content.Context;
import android.os.StatFs;
import android.os.storage.StorageManager;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import app.loader.CategorySizeTask;
import app.activity.StoragePaths;
import app.activity.StorageStatsSource;
import app.filemanager.util.FileSizeFormatter;
import app.filemanager.util.FileUtils;
import app.filemanager.util.Logger;
import app.filemanager.util.PrivateStorageInfo;

import com.obdarel.filemanager.task.UITask;
import com.tcl.tct.filemanager.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class StorageAnalysisModel extends ViewModel implements CategorySizeTask.Listener {
    public MutableLiveData<ArrayList<AnalysisInfo>> analysisLiveData;
    public Context mContext;
    public AnalysisInfo phoneAnalysisInfo;
    public AnalysisInfo sdAnalysisInfo;
    public AnalysisInfo otgAnalysisInfo;
    /**
     * Counts category callbacks since the last refreshData; the final step starts when it reaches
     * 6, the length of loadIds.
     */
    public int mLoadFinishCount = 0;
    /**
     * Category ids to load, one task each; their order only sets the order the tasks start in,
     * since items are sorted by id later.
     */
    public int[] loadIds = new int[]{1, 3, 2, 4, 5, 6};
    /**
     * Volumes to post, filled in phone, SD, OTG order by AnalysisStorageTask.
     */
    public ArrayList<AnalysisInfo> analysisInfos;

    public LiveData<ArrayList<AnalysisInfo>> getAnalysisLiveData() {
        if (analysisLiveData == null) {
            analysisLiveData = new MutableLiveData<>();
        }
        return analysisLiveData;
    }

    /**
     * Each category result goes into the phone list and, when mounted, into the SD and OTG lists
     * too. Mount ids 100, 101 and 102 tag the volumes so getTotalCategorySize can be asked for the
     * matching one. Mount state is checked on each callback, so a volume mounted partway through
     * receives only the later categories.
     */
    @Override
    public void onLoadFinished(AnalysisItemInfo itemInfo) {
        mLoadFinishCount++;
        phoneAnalysisInfo.setStorageMountId(100);
        phoneAnalysisInfo.getAnalysisItemInfoList().add(itemInfo);
        if (StoragePaths.getInstance().isSdMounted()) {
            sdAnalysisInfo.setStorageMountId(101);
            sdAnalysisInfo.getAnalysisItemInfoList().add(itemInfo);
        }

        if (StoragePaths.getInstance().isOtgMounted()) {
            otgAnalysisInfo.setStorageMountId(102);
            otgAnalysisInfo.getAnalysisItemInfoList().add(itemInfo);
        }


        // The final task starts on the sixth callback, after every category id has reported.
        if (mLoadFinishCount == 6) {
            UITask uiTask = new AnalysisStorageTask();
            uiTask.host(mContext);
            uiTask.setTag("getAnalysisStorage");
            uiTask.priority(Integer.MAX_VALUE);
            uiTask.execute(new Void[0]);
        }
    }

    // 内部类，加载存储分析
    public class AnalysisStorageTask extends UITask<Void, Void, Void> {

        /**
         * Sorting happens before ids 7 and 8 are appended, so "other" and free space always end
         * each list.
         */
        @Override
        public Void doInBackground(Void... params) {
            // phone
            Collections.sort(phoneAnalysisInfo.getAnalysisItemInfoList(), new CategorySort());
            // The phone volume is always included, even when no external volume is mounted.
            analysisInfos.add(phoneAnalysisInfo);

            AnalysisItemInfo otherData = new AnalysisItemInfo();
            otherData.categoryId = 7;
            PrivateStorageInfo privateStorageInfo = getPhoneUsageInfo();
            // totalBytes is the capacity and freeBytes the free space. For example,
            // 64 GB capacity, 20 GB free and 30 GB of categories gives other = 14 GB.
            otherData.phoneCategorySize = privateStorageInfo.totalBytes - privateStorageInfo.freeBytes
                    - phoneAnalysisInfo.getTotalCategorySize(100);
            otherData.phoneSizeStr = FileUtils.formatSize(otherData.phoneCategorySize);
            phoneAnalysisInfo.getAnalysisItemInfoList().add(otherData);

            AnalysisItemInfo freeSpace = new AnalysisItemInfo();
            freeSpace.categoryId = 8;
            freeSpace.phoneCategorySize = privateStorageInfo.freeBytes;
            freeSpace.phoneSizeStr = FileUtils.formatSize(freeSpace.phoneCategorySize);
            phoneAnalysisInfo.getAnalysisItemInfoList().add(freeSpace);

            // Used is total minus free; with 64 GB total and 20 GB free, the summary shows 44 GB
            // out of 64 GB.
            phoneAnalysisInfo.setStorageInfoStr(mContext.getResources().getString(R.string.storage_used) + " " +
                    FileSizeFormatter.formatSize(mContext, privateStorageInfo.totalBytes - privateStorageInfo.freeBytes)
                    + "/" + FileSizeFormatter.formatSize(mContext, privateStorageInfo.totalBytes));


            // sd
            if (StoragePaths.getInstance().isSdMounted()) {
                // Only the SD fields of storageInfo are read in this block.
                StorageInfo storageInfo = getExternalStorageInfo(true);
                analysisInfos.add(sdAnalysisInfo);
                Collections.sort(sdAnalysisInfo.getAnalysisItemInfoList(), new CategorySort());
                otherData = new AnalysisItemInfo();
                otherData.categoryId = 7;
                // SD "other" is used space minus the categories tagged 101; for example, 10 GB
                // used with 6 GB in categories gives 4 GB.
                otherData.sdCategorySize = storageInfo.getSdUsedSpace()
                        - sdAnalysisInfo.getTotalCategorySize(101);
                otherData.sdSizeStr = FileUtils.formatSize(otherData.sdCategorySize);
                sdAnalysisInfo.getAnalysisItemInfoList().add(otherData);

                freeSpace = new AnalysisItemInfo();
                freeSpace.categoryId = 8;
                // Total minus used equals the free space that getExternalStorageInfo read; 32 GB
                // total and 10 GB used gives 22 GB.
                freeSpace.sdCategorySize = storageInfo.getSdTotalSpace() - storageInfo.getSdUsedSpace();
                freeSpace.sdSizeStr = FileUtils.formatSize(freeSpace.sdCategorySize);
                sdAnalysisInfo.getAnalysisItemInfoList().add(freeSpace);

                sdAnalysisInfo.setStorageInfoStr(mContext.getResources().getString(R.string.storage_used) + " "
                        + storageInfo.getSdUsedSpaceStr() + "/" + storageInfo.getSdTotalSpaceStr());
            }

            // otg
            if (StoragePaths.getInstance().isOtgMounted()) {
                // Same steps as the SD block, using the OTG path, its fields and mount id 102.
                StorageInfo storageInfo = getExternalStorageInfo(false);
                analysisInfos.add(otgAnalysisInfo);
                Collections.sort(otgAnalysisInfo.getAnalysisItemInfoList(), new CategorySort());

                otherData = new AnalysisItemInfo();
                otherData.categoryId = 7;
                otherData.otgCategorySize = storageInfo.getOtgUsedSpace()
                        - otgAnalysisInfo.getTotalCategorySize(102);
                otherData.otgSizeStr = FileUtils.formatSize(otherData.otgCategorySize);
                otgAnalysisInfo.getAnalysisItemInfoList().add(otherData);

                freeSpace = new AnalysisItemInfo();
                freeSpace.categoryId = 8;
                freeSpace.otgCategorySize = storageInfo.getOtgTotalSpace() - storageInfo.getOtgUsedSpace();
                freeSpace.otgSizeStr = FileUtils.formatSize(freeSpace.otgCategorySize);
                otgAnalysisInfo.getAnalysisItemInfoList().add(freeSpace);

                otgAnalysisInfo.setStorageInfoStr(mContext.getResources().getString(R.string.storage_used) + " "
                        + storageInfo.getOtgUsedSpaceStr() + "/" + storageInfo.getOtgTotalSpaceStr());
            }
            return super.doInBackground(params);
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Posts the list object itself; refreshData creates a new list, so a later refresh
            // doesn't change a list that was already posted.
            analysisLiveData.postValue(analysisInfos);
        }
    }

    /**
     * Capacity is block size times block count from StatFs: 4096-byte blocks times 7,812,500
     * blocks gives 32,000,000,000 bytes. Used is capacity minus File.getFreeSpace. When the root
     * is not mounted, or StatFs fails before both values are read, total stays 0. The same figures
     * go into the SD fields when an SD card is mounted and into the OTG fields when an OTG drive
     * is mounted.
     */
    private StorageInfo getExternalStorageInfo(boolean isSd) {
        StorageInfo info = new StorageInfo();
        StatFs stat;
        long total = 0;
        File file;
        String rootPath = isSd ? StoragePaths.getInstance().getSdPath() : StoragePaths.getInstance().getOtgPath();
        long blockSize = 0, availableSize = 0, blockCount = 0;
        try {
            // read the volume once, when it is mounted
            if (total <= 0 && StoragePaths.getInstance().isMounted(rootPath)) {
                stat = new StatFs(rootPath);
                try {
                    blockSize = stat.getBlockSizeLong();
                    file = new File(rootPath);
                    // File.getFreeSpace reports the unallocated bytes on the volume that holds
                    // this path.
                    availableSize = file.getFreeSpace();
                    blockCount = stat.getBlockCountLong();
                } catch (Exception e) {
                    Logger.error(e.getMessage());
                }
                total = blockSize * blockCount;
            }
        } catch (Exception e) {
            Logger.error(e.getMessage());
        }
        if (StoragePaths.getInstance().isSdMounted()) {
            info.setSdUsedSpace(total - availableSize);
            info.setSdTotalSpace(total);
            info.setSdUsedSpaceStr(FileSizeFormatter.formatSize(mContext, total - availableSize));
            info.setSdTotalSpaceStr(FileSizeFormatter.formatSize(mContext, total));
        }

        if (StoragePaths.getInstance().isOtgMounted()) {
            info.setOtgUsedSpace(total - availableSize);
            info.setOtgTotalSpace(total);
            info.setOtgUsedSpaceStr(FileSizeFormatter.formatSize(mContext, total - availableSize));
            info.setOtgTotalSpaceStr(FileSizeFormatter.formatSize(mContext, total));
        }
        return info;
    }

    /**
     * Phone figures come from StorageManager through StorageStatsSource, not from StatFs as the
     * external volumes' figures do.
     */
    private PrivateStorageInfo getPhoneUsageInfo() {
        StorageManager storageManager = mContext.getSystemService(StorageManager.class);
        StorageStatsSource storageStatsSource = new StorageStatsSource(storageManager);
        return PrivateStorageInfo.load(storageStatsSource);
    }

    /**
     * Must run before the category callbacks arrive. It stores the Context the final task uses and
     * replaces every per-volume info and the output list, so nothing from an earlier refresh
     * carries over.
     */
    public void refreshData(Context mContext) {
        this.mContext = mContext;
        mLoadFinishCount = 0;
        phoneAnalysisInfo = new AnalysisInfo();
        sdAnalysisInfo = new AnalysisInfo();
        otgAnalysisInfo = new AnalysisInfo();
        analysisInfos = new ArrayList<>();

        for (int index = 0; index < loadIds.length; index++) {
            // Each task gets its own tag suffix, 0 to 5, and reports back to this model as its
            // listener.
            UITask uiTask = new CategorySizeTask(this.mContext, loadIds[index], this);
            uiTask.host(this.mContext);
            uiTask.setTag("getAnalysisData" + String.valueOf(index));
            uiTask.priority(Integer.MAX_VALUE);
            uiTask.execute(new Void[0]);
        }
    }

    /**
     * Orders items by ascending categoryId, with null items placed before any non-null item.
     */
    public class CategorySort implements Comparator<AnalysisItemInfo> {

        @Override
        public int compare(AnalysisItemInfo analysisItemInfo, AnalysisItemInfo otherItemInfo) {
            if (analysisItemInfo == null && otherItemInfo == null) {
                return 0;
            }
            if (analysisItemInfo == null) {
                return -1;
            }
            if (otherItemInfo == null) {
                return 1;
            }
            return Integer.compare(analysisItemInfo.categoryId, otherItemInfo.categoryId);
        }
    }
}
