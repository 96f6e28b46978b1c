package tct.gpdatahub.sdk.gpupload;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import com.ralsalia.internal.gpdatahub.IDataHubManager;

import app.calbetix.scheduler.UploadManager;
import app.datahub.upload.UploadConfig;

/**
 * The in-process manager of the local (GP) mode, in the place of the ROM's system service: it
 * owns the UploadManager, starts it (local config first, then boot-completed, which requests the
 * device id and the server config and schedules uploads) and hands it the app's inserts, its exit
 * and the connectivity changes.
 */
public class DataHubLocalManagerService extends IDataHubManager.Stub {
    public static DataHubLocalManagerService instance;
    public Context context;
    public UploadManager uploadManager;

    public static synchronized DataHubLocalManagerService getInstance(Context context) {
        if (instance == null) {
            instance = new DataHubLocalManagerService(context.getApplicationContext());
        }
        return instance;
    }

    public DataHubLocalManagerService(Context context) {
        this.context = context;
        uploadManager = new UploadManager(context);
        uploadManager.getScheduleListener().onStart();
        uploadManager.getHandler().post(new Runnable() {
            @Override
            public void run() {
                uploadManager.onBootCompleted();
            }
        });
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                uploadManager.getScheduleListener().onPackageChanged(intent.getAction());
            }
        }, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    /**
     * Asked once, while the SDK starts and before the upload thread has read datahub.xml; until
     * then the config's own value answers.
     */
    public boolean isEnableDataHub() {
        if (!uploadManager.localConfigInit) {
            return UploadConfig.getInstance(context).isDatahubEnable();
        }
        return uploadManager.isDataHubEnabled();
    }

    @Override
    public String getTeyeId() {
        return uploadManager.getDeviceId();
    }

    @Override
    public void onInsertEvent(long id, int tableId) {
        uploadManager.getScheduleListener().onInsertEvent(id, tableId);
    }

    @Override
    public void onApplicationExit(String packageName) {
        uploadManager.getScheduleListener().onApplicationExit(packageName);
    }
}
