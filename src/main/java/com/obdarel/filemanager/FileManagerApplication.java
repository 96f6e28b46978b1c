/*
 * Sets up process-wide services at startup and turns USB volume state changes into values on the
 * storage-state event bus. attachBaseContext stores the instance before onCreate runs. onCreate
 * then initializes LitePal, registers the lifecycle tracker, registers the storage listener and
 * starts the data hub and file-share managers, in that order. The listener sets 5 when a USB
 * volume moves into the unmounted state and 1 when one reports mounted; every other change sets
 * nothing.
 */
package com.obdarel.filemanager;

import android.app.Application;
import android.content.Context;
import android.os.storage.DiskInfo;
import android.os.storage.StorageEventListener;
import android.os.storage.StorageManager;
import android.os.storage.VolumeInfo;

import app.EventKeys;
import app.LiveDataBus;
import app.activity.AppLifecycleTracker;
import app.core.FileShareApplication;
import app.datahub.DataHubManager;

import org.litepal.LitePal;

public class FileManagerApplication extends Application {

    public static FileManagerApplication instance;
    public StorageManager storageManager;

    public static FileManagerApplication getInstance() {
        return instance;
    }

    @Override
    public void attachBaseContext(Context context){
        super.attachBaseContext(context);
        // Set here rather than in onCreate, so getInstance already returns this object while
        // onCreate and anything it starts are running.
        instance = this;
    }

    public final void initCache() {
        AppLifecycleTracker.getInstance(this).register();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        LitePal.initialize(this);
        initCache();
        storageManager = (StorageManager) this.getSystemService(STORAGE_SERVICE);
        // The listener field is initialized when the object is constructed, so it is non-null by
        // the time it is registered here.
        storageManager.registerListener(storageEventListener);
        DataHubManager.getInstance(this);
        FileShareApplication.getInstance().init(this);
    }

    public final StorageEventListener storageEventListener = new StorageEventListener() {
        @Override
        public void onVolumeStateChanged(VolumeInfo vol, int oldState, int newState) {
            super.onVolumeStateChanged(vol, oldState, newState);
                    // Volumes with no volume info or no backing disk are ignored, since isUsb
                    // needs the disk.
                    if (vol == null) {
                        return;
                    }
                    DiskInfo diskInfo = vol.getDisk();
                    if (diskInfo == null) {
                        return;
                    }
                    // The oldState check means only a change into unmounted sets 5, so a repeated
                    // unmounted report does not. Mounted has no such check, so every mounted
                    // report for a USB disk sets 1 again.
                    if (newState == VolumeInfo.STATE_UNMOUNTED && oldState != VolumeInfo.STATE_UNMOUNTED
                            && diskInfo.isUsb()) {
                        LiveDataBus.get(EventKeys.STORAGE_STATE, Integer.class).setValue(5);
                    } else if (newState == VolumeInfo.STATE_MOUNTED && diskInfo.isUsb()) {
                        LiveDataBus.get(EventKeys.STORAGE_STATE, Integer.class).setValue(1);
                    }
            }
    };
}
