package com.obdarel.filemanager.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.storage.StorageVolume;

import app.EventKeys;
import app.LiveDataBus;
import app.activity.StoragePaths;

/**
 * Posts storage events while a screen is resumed: 1 when a volume is mounted, 5 when the USB
 * drive and 2 when the SD card is removed.
 */
public class MountReceiver extends BroadcastReceiver {

    public static MountReceiver register(Context context) {
        IntentFilter filter = new IntentFilter(Intent.ACTION_MEDIA_MOUNTED);
        filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
        filter.addAction(Intent.ACTION_MEDIA_EJECT);
        filter.addAction(Intent.ACTION_MEDIA_BAD_REMOVAL);
        filter.addDataScheme("file");
        MountReceiver receiver = new MountReceiver();
        context.registerReceiver(receiver, filter);
        return receiver;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_MEDIA_MOUNTED.equals(intent.getAction())) {
            LiveDataBus.get(EventKeys.STORAGE_STATE, Integer.class).setValue(1);
        } else {
            String path = intent.getData() == null ? null : intent.getData().getPath();
            // The broadcast's own volume tells: an earlier event of the same removal has already
            // dropped the drive from StoragePaths.
            boolean usb = StoragePaths.isOtgVolume(path, intent.getParcelableExtra(StorageVolume.EXTRA_STORAGE_VOLUME));
            LiveDataBus.get(EventKeys.STORAGE_STATE, Integer.class).setValue(usb ? 5 : 2);
        }
    }
}
