/*
 * Presents storage usage and category data to a CategoryView. start() builds the shared state: a
 * CategoryCursorLoader whose results come back through onCursorLoaded, the context, an ftp
 * broadcast receiver, a MediaWatcher and a bus subscription that triggers refreshes.
 * refreshStorageInfo launches two background tasks, one measuring SD and OTG volumes through
 * buildStorageInfo and one measuring internal storage, and each task hands its StorageInfo to the
 * view when it finishes. registerObservers and unregisterObservers switch the media and ftp
 * listeners on and off. The tasks and observers depend on the context that start() sets.
 */
package app.browse;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Build;
import android.os.StatFs;
import android.os.storage.StorageManager;

import androidx.annotation.RequiresApi;
import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.Observer;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.LiveDataBus;
import app.EventKeys;
import app.activity.StoragePaths;
import app.activity.StorageStatsSource;
import app.base.ViewPresenter;
import app.fileops.AlbumLoadTask;
import app.fileops.FileListTask;
import app.filemanager.util.CommonUtils;
import app.filemanager.util.FileSizeFormatter;
import app.filemanager.util.Logger;
import app.filemanager.util.PrefsHelper;
import app.filemanager.util.PrivateStorageInfo;
import app.loader.CategoryCursorLoader;
import app.media.observer.MediaWatcher;

import com.obdarel.filemanager.model.AlbumInfo;
import com.obdarel.filemanager.model.DataHolder;
import com.obdarel.filemanager.model.FileInfo;
import com.obdarel.filemanager.model.StorageInfo;
import com.obdarel.filemanager.task.UITask;
import com.tcl.tct.filemanager.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class StoragePresenterImpl extends ViewPresenter<CategoryView> implements CategoryPresenter,
        CategoryCursorLoader.StorageListener {
    /**
     * Set in start() from the view, and read by the tasks, the size formatting and the broadcast
     * registration, so those calls find it null before start().
     */
    public Context context;
    public CategoryCursorLoader storageHelper;

    /**
     * Created in start(), then started and stopped by registerObservers and unregisterObservers
     * rather than recreated.
     */
    public MediaWatcher changeObserver;
    public FtpChangeReceiver ftpReceiver;
    /**
     * Time in ms of the last recount triggered by a media change; the initial -1 lets the first
     * change pass the 200 ms check.
     */
    public long lastUpdateTime = -1;

    @Override
    public void onCursorLoaded(Cursor cursor) {
        if (hasView()) getView().onCursorLoaded(cursor);
    }

    /**
     * Shared listener that registerObservers attaches and unregisterObservers clears; it posts the
     * recount through runOnUiThread, which requires the view's context to be an AppCompatActivity.
     */
    public final MediaWatcher.ChangeListener changeListener = new MediaWatcher.ChangeListener() {
        @Override
        public void onChange() {
            if (hasView() && getView() != null && getView().getContext() != null) {
                ((AppCompatActivity) getView().getContext()).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Collapses bursts of changes: with changes at 1000, 1150 and 1300 ms, the
                        // first recounts and stamps 1000, the second is skipped after only 150 ms,
                        // and the third recounts because 300 ms have passed since the stamp.
                        if (System.currentTimeMillis() - lastUpdateTime > 200) {
                            lastUpdateTime = System.currentTimeMillis();
                            storageHelper.startCounting();
                        }
                    }
                });

            }
        }
    };

    /**
     * Reruns the full storage refresh whenever the local ftp change broadcast arrives while a view
     * is attached.
     */
    public class FtpChangeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (hasView()) {
                Logger.debugWithTag("FtpFileChangeReceiver", "ftp file isChanged: ");
                refreshStorageInfo();
            }
        }
    }

    @Override
    public void registerObservers() {
        // Does nothing before start(), and registers the receiver only when the watcher exists;
        // start() creates both together.
        if (context != null) {
            if (changeObserver != null) {
                changeObserver.start();
                changeObserver.setListener(changeListener);
                LocalBroadcastManager.getInstance(context).registerReceiver(ftpReceiver,new IntentFilter("local_broadcast_ftp_change"));
            }
        }
    }

    @Override
    public void unregisterObservers() {
        if (changeObserver != null) {
            changeObserver.stop();
            changeObserver.setListener(null);
        }
        // Unregistering uses this.context, so it depends on start() having set it.
        if(ftpReceiver != null){
            LocalBroadcastManager.getInstance(this.context).unregisterReceiver(ftpReceiver);
        }
    }

    @Override
    public void preloadCategoryData() {
        Logger.debugWithTag("preInitCategoryImageData", "start loading");
        UITask<Void, Void, List<FileInfo>> imageListTask = new FileListTask();
        imageListTask.host(context);
        imageListTask.setTag("category image cache");
        imageListTask.priority(Integer.MAX_VALUE);
        imageListTask.execute();
        UITask<Void, Void, ArrayList<AlbumInfo>> albumTask = new AlbumLoadTask(context, new AlbumLoadTask.AlbumLoadListener() {
            @Override
            public void onAlbumDataLoaded(ArrayList<AlbumInfo> albums) {
                Logger.debugWithTag("preInitCategoryImageData", "onAlbumDataLoaded");
                DataHolder.getInstance().setAlbumCacheData(albums);
            }
        });
        albumTask.host(context);
        albumTask.setTag("category album cache");
        albumTask.priority(Integer.MAX_VALUE);
        albumTask.execute();
    }

    @Override
    public void refreshStorageInfo() {
        if (hasView()) {
            ExternalStorageTask externalStorageTask = new ExternalStorageTask();
            externalStorageTask.host(context);
            externalStorageTask.setTag("get external storage info");
            externalStorageTask.priority(Integer.MAX_VALUE);
            externalStorageTask.execute();

            PhoneStorageTask phoneStorageTask = new PhoneStorageTask();
            phoneStorageTask.host(context);
            phoneStorageTask.setTag("get phone storage info");
            phoneStorageTask.priority(Integer.MAX_VALUE);
            phoneStorageTask.execute();
            storageHelper.startCounting();
        }
    }

    @Override
    public void start() {
        // storageHelper.init needs the view's activity, and context must be set here before any
        // task, receiver or bus callback uses it.
        super.start();
        if (hasView()) {
            this.storageHelper = new CategoryCursorLoader();
            storageHelper.init((AppCompatActivity) getView().getContext(), this);
            this.context = getView().getContext();
            
            ftpReceiver = new FtpChangeReceiver();

            changeObserver = new MediaWatcher();
            // Each REFRESH_CATEGORY event on the bus, observed for the activity's lifecycle,
            // refreshes storage sizes and preloads category data again while a view is attached.
            LiveDataBus
                    .get(EventKeys.REFRESH_CATEGORY, Integer.class)
                    .observe((AppCompatActivity) context, new Observer<Integer>() {
                        @Override
                        public void onChanged(Integer integer) {
                            if(hasView()) {
                                refreshStorageInfo();
                                preloadCategoryData();
                            }
                        }
                    });
        }
    }

    /**
     * Measures one volume path and writes the same used and total figures into the SD fields, the
     * OTG fields or both, depending on which kinds paths reports as mounted; callers read only the
     * fields matching the path they passed. Example: 1,000 blocks of 4,096 bytes with 1,024,000
     * bytes free gives a total of 4,096,000 and 3,072,000 used.
     */
    public final StorageInfo buildStorageInfo(StoragePaths paths, String path) {
        StorageInfo storageInfo = new StorageInfo();
        long totalSpace, usedSpace, availableSpace, blockSize, blockCount;
        // All figures start at zero, so an unmounted path or a failed read yields zero sizes
        // instead of an exception.
        totalSpace = availableSpace = blockSize = blockCount = 0;
        try {
            // Reads the volume once, when it is mounted
            if (totalSpace <= 0 && StoragePaths.getInstance().isMounted(path)) {
                StatFs statFs = new StatFs(path);
                // Values read before a failure are kept and the rest stay zero, so the total
                // becomes zero if either block figure is not read.
                try {
                    blockSize = statFs.getBlockSizeLong();
                    availableSpace = new File(path).getFreeSpace();
                    blockCount = statFs.getBlockCountLong();
                } catch (Exception e) {
                    Logger.error(e.getMessage());
                }
                totalSpace = blockSize * blockCount;
            }
        } catch (Exception e) {
            Logger.error(e.getMessage());
        }

        if (paths.isSdMounted()) {
            usedSpace = totalSpace - availableSpace;
            storageInfo.setSdUsedSpace(usedSpace);
            storageInfo.setSdTotalSpace(totalSpace);
            storageInfo.setSdUsedSpaceStr(FileSizeFormatter.formatSize(context, usedSpace));
            storageInfo.setSdTotalSpaceStr(FileSizeFormatter.formatSize(context, totalSpace));
        }
        if (paths.isOtgMounted()) {
            usedSpace = totalSpace - availableSpace;
            storageInfo.setOtgUsedSpace(usedSpace);
            storageInfo.setOtgTotalSpace(totalSpace);
            storageInfo.setOtgUsedSpaceStr(FileSizeFormatter.formatSize(context, usedSpace));
            storageInfo.setOtgTotalSpaceStr(FileSizeFormatter.formatSize(context, totalSpace));
        }
        return storageInfo;
    }

    /**
     * Refreshes the mount state, records DRM support in preferences, and builds labelled used and
     * total sizes for SD and OTG storage, each only when that volume is mounted.
     */
    public class ExternalStorageTask extends UITask<String, Integer, StorageInfo> {

        @RequiresApi(api = Build.VERSION_CODES.M)
        @Override
        public StorageInfo doInBackground(String... paths) {
            boolean hasDrmSupport = CommonUtils.hasDrmSupport(context);
            PrefsHelper.getInstance().putValue("is_drm", hasDrmSupport);

            StoragePaths storagePaths = StoragePaths.getInstance();
            // Refreshing the shared StoragePaths singleton first makes the mount checks below
            // reflect the current state.
            storagePaths.refresh();
            StorageInfo storageInfo = new StorageInfo();
            storageInfo.setSDMounted(storagePaths.isSdMounted());
            storageInfo.setOTGMounted(storagePaths.isOtgMounted());

            StorageInfo tmp;
            if (storagePaths.isSdMounted()) {
                tmp = buildStorageInfo(storagePaths, storagePaths.getSdPath());
                storageInfo.setSdUsedSpace(tmp.getSdUsedSpace());
                storageInfo.setSdTotalSpace(tmp.getSdTotalSpace());
                // The used label always gets the storage_used suffix, while under a Russian locale
                // the total label is left without the storage_total suffix.
                storageInfo.setSdUsedSpaceStr(tmp.getSdUsedSpaceStr() + " " + context.getResources().getString(R.string.storage_used));

                if (CommonUtils.isRussianLocale()) {
                    storageInfo.setSdTotalSpaceStr(tmp.getSdTotalSpaceStr());
                } else {
                    storageInfo.setSdTotalSpaceStr(tmp.getSdTotalSpaceStr() + " " + context.getResources().getString(R.string.storage_total));
                }
            }

            if (storagePaths.isOtgMounted()) {
                tmp = buildStorageInfo(storagePaths, storagePaths.getOtgPath());
                storageInfo.setOtgUsedSpace(tmp.getOtgUsedSpace());
                storageInfo.setOtgTotalSpace(tmp.getOtgTotalSpace());
                storageInfo.setOtgUsedSpaceStr(tmp.getOtgUsedSpaceStr() + " " + context.getResources().getString(R.string.storage_used));

                if (CommonUtils.isRussianLocale()) {
                    storageInfo.setOtgTotalSpaceStr(tmp.getOtgTotalSpaceStr());
                } else {
                    storageInfo.setOtgTotalSpaceStr(tmp.getOtgTotalSpaceStr() + " " + context.getResources().getString(R.string.storage_total));
                }
            }

            return storageInfo;
        }

        @Override
        public void onPostExecute(StorageInfo storageInfo) {
            super.onPostExecute(storageInfo);
            // Results that arrive after the view is detached are dropped.
            if (hasView() && getView() != null) {
                getView().updateSdAndOtgStorage(storageInfo);
            }
        }
    }

    /**
     * Computes internal storage usage through StorageStatsSource and PrivateStorageInfo; used is
     * total minus free, so 64,000,000,000 total and 24,000,000,000 free gives 40,000,000,000 used,
     * labelled with storage_used.
     */
    public class PhoneStorageTask extends UITask<String, Integer, StorageInfo> {

        @RequiresApi(api = Build.VERSION_CODES.M)
        @Override
        public StorageInfo doInBackground(String... paths) {
            final StorageInfo storageInfo = new StorageInfo();

            // getSystemService(Class) is an API 23 call, which matches the RequiresApi(M)
            // annotation on this method.
            StorageManager sm = context.getSystemService(StorageManager.class);
            StorageStatsSource source = new StorageStatsSource(sm);
            PrivateStorageInfo info = PrivateStorageInfo.load(source);

            // The difference is computed as a double and truncated back to long for both the label
            // and the stored value.
            double usedStorageSpace = info.totalBytes - info.freeBytes;
            storageInfo.setPhoneUsedSpaceStr(FileSizeFormatter.formatSize(context, (long) usedStorageSpace)
                    + " "
                    + context.getResources().getString(R.string.storage_used));

            if (CommonUtils.isRussianLocale()) {
                storageInfo.setPhoneTotalSpaceStr(FileSizeFormatter.formatSize(context, info.totalBytes));
            } else {
                storageInfo.setPhoneTotalSpaceStr(FileSizeFormatter.formatSize(context, info.totalBytes)
                        + " "
                        + context.getResources().getString(R.string.storage_total));
            }
            storageInfo.setPhoneUsedSpace((long) usedStorageSpace);
            storageInfo.setPhoneTotalSpace(info.totalBytes);

            return storageInfo;
        }

        @Override
        public void onPostExecute(StorageInfo storageInfo) {
            super.onPostExecute(storageInfo);
            // Delivers to updatePhoneStorage, separately from the SD/OTG update, and only while a
            // view is attached.
            if (hasView() && getView() != null) {
                getView().updatePhoneStorage(storageInfo);
            }
        }
    }
}
