/*
 * Process-wide singleton that records upload events and answers queries about them by delegating
 * to a DataProcessor, and keeps a trackEnabled flag. On construction it picks a data hub manager
 * and, when ConfigStore reports a GP build, sets trackEnabled from that manager's state. Every
 * data method first checks that a context was supplied, then delegates, logs and swallows any
 * exception, returning null (or a number) as a fallback.
 */
package tct.gpdatahub.sdk.internal;

import android.content.Context;

import com.ralsalia.internal.gpdatahub.IDataHubManager;
import com.ralsalia.internal.gpdatahub.IDataHubStatusListener;

import app.datahub.DataProcessor;
import app.event.model.UploadRecord;
import app.calbetix.scheduler.DataHubManagerChooser;
import tct.datahub.support.ConfigStore;
import app.filemanager.util.Logger;

import java.util.List;

import tct.gpdatahub.sdk.gpupload.DataHubLocalManagerService;

public class UploadSdkManager {

    public static final String TAG = "UploadSdkManager";
    /**
     * volatile lets the unsynchronized first read in getInstance see a fully constructed instance.
     */
    public static volatile UploadSdkManager instance;
    public static final Object lock = new Object();
    /**
     * Static, yet assigned by the constructor; syncTrackState requires it to be a
     * DataHubLocalManagerService, and any other non-null type fails the cast.
     */
    public static IDataHubManager dataHubManager;
    /**
     * Starts true and stays true unless syncTrackState or a disable call changes it.
     */
    public boolean trackEnabled = true;
    public DataProcessor mobileEventManager;
    public Context context;

    public UploadSdkManager(Context context) {
        //根据来自DataHub的状态变化来决策什么时候采集与上传数据
        new IDataHubStatusListener.Stub() {
            @Override
            public void onDataHubStateChanged(boolean isCollectEnabled) {
                Logger.debug(getTag(),
                        "[onDataHubStateChanged]  isCollectEnabled=" + isCollectEnabled);
                if (isCollectEnabled) {
                    enableTrackFromServer();
                } else {
                    disableTrackFromServer();
                }
            }

            @Override
            public void onDebugStateChanged(boolean isDebugEnabled) {
                Logger.debug(getTag(),
                        "[onDebugStateChanged]  isDebugEnabled=" + isDebugEnabled);
                Logger.setDebug(isDebugEnabled);
            }

        };
        // With a null context, mobileEventManager and context stay null; every data method then
        // returns its fallback, and getInstance keeps this instance for good.
        if (context == null) {
            Logger.warn(TAG, "Context is null,quit init UploadSdkManager!");
            return;
        }
        mobileEventManager = new DataProcessor(context);
        this.context = context;
        dataHubManager = DataHubManagerChooser.getDataHubManager(context);
        // On a non-GP build the sync is skipped and trackEnabled keeps its default true.
        if (isCollectEnabledLocally()) {
            syncTrackState();
        }
    }

    public static String getTag() {
        return TAG;
    }

    /**
     * Double-checked locking; the context is used only by the call that creates the instance, and
     * later calls ignore their argument.
     */
    public static UploadSdkManager getInstance(final Context context) {
        if (instance != null) {
            return instance;
        }

        synchronized (lock) {
            if (instance == null) {
                instance = new UploadSdkManager(context);
            }
        }

        return instance;
    }

    public void deleteEvents(long startId, long endId) {
        try {
            if (context == null) {
                return;
            }
            // Passes the id range unchanged to recordTimeSpan; a failure is only logged.
            mobileEventManager.recordTimeSpan(startId, endId);
        } catch (Exception e) {
            Logger.error(e.toString());
        }
    }

    public void disableTrackFromServer() {
        trackEnabled = false;
        Logger.debug(TAG, "disableTrackFromServer, isTrackEnableFromServer:" + trackEnabled);
    }

    public void enableTrackFromServer() {
        trackEnabled = true;
        Logger.debug(TAG, "enableTrackFromServer, isTrackEnableFromServer:" + trackEnabled);
    }

    public boolean isTrackEnabled() {
        return trackEnabled;
    }

    public final void syncTrackState() {
        // Enabled only when a manager exists and reports the data hub enabled; a null manager
        // disables tracking.
        if (dataHubManager != null && ((DataHubLocalManagerService) dataHubManager).isEnableDataHub()) {
            enableTrackFromServer();
        } else {
            disableTrackFromServer();
        }
    }

    public void insertMobileEvent(String fileName, long timestamp, String src, int type, String fileType, int failedTimes, int eventType, String addParams) {
        try {
            if (context == null) {
                return;
            }
            // All arguments are passed through unchanged; errors are logged, not thrown.
            mobileEventManager.recordEvent(fileName, timestamp, src, type, fileType, failedTimes, eventType, addParams);
        } catch (Exception e) {
            Logger.error(e.toString());
        }
    }

    public boolean isCollectEnabledLocally() {
        // Reads ConfigStore through the stored context, which the constructor sets before its only
        // call here.
        return ConfigStore.getInstance(context).isGpVersion();
    }

    public String queryMobileEventByDay(String day) {
        try {
            if (context == null) {
                return null;
            }
            // Returns null when there is no context or the lookup throws.
            String queryMobileEventResultByDay = mobileEventManager.getString(day);
            Logger.debug(TAG, "queryMobileEventByDay:" + queryMobileEventResultByDay);
            return queryMobileEventResultByDay;
        } catch (Exception e) {
            Logger.error(e.toString());
        }
        return null;
    }

    public String queryMobileEventById(long startId, long endId) {
        try {
            if (context == null) {
                return null;
            }
            String queryMobileEventById = mobileEventManager.queryRange(startId, endId);
            Logger.debug(TAG, "queryMobileEventById:" + queryMobileEventById);
            return queryMobileEventById;
        } catch (Exception e) {
            Logger.error(e.toString());
        }
        return null;
    }

    public long queryNewestMobileEventId() {
        try {
            if (context == null) {
                // Returns 0 without a context, -1 when the lookup throws, otherwise the value from
                // getDataSize, so callers can tell the two failures apart.
                return 0;
            }
            long queryNewestMobileEventId = mobileEventManager.getDataSize();
            Logger.debug(TAG, "queryNewestMobileEventId:" + queryNewestMobileEventId);
            return queryNewestMobileEventId;
        } catch (Exception e) {
            Logger.error(e.toString());
        }
        return -1;
    }

    public String queryRecordDateMobileEvent() {
        try {
            if (context == null) {
                return null;
            }
            String queryRecordDateMobileEvent = mobileEventManager.getDataSummary();
            Logger.debug(TAG, "queryRecordDateMobileEvent:" + queryRecordDateMobileEvent);
            return queryRecordDateMobileEvent;
        } catch (Exception e) {
            Logger.error(e.toString());
        }

        return null;
    }

    public List<UploadRecord> querySuccessUpload() {
        try {
            if (context == null) {
                return null;
            }
            // The list comes from getPendingEvents; null means no context or a failure, not an
            // empty result.
            List<UploadRecord> datalist = mobileEventManager.getPendingEvents();
            Logger.debug(TAG, "querySuccessUpload:" + datalist);
            return datalist;
        } catch (Exception e) {
            Logger.error(e.toString());
        }
        return null;
    }

    public List<UploadRecord> queryUploadByStartId(long startRecordId) {
        try {
            if (context == null) {
                return null;
            }
            // Passes the start id unchanged to getEventsSince; null on no context or failure.
            List<UploadRecord> queryUploadByStartId = mobileEventManager.getEventsSince(startRecordId);
            Logger.debug(TAG, "queryUploadByStartId:" + queryUploadByStartId);
            return queryUploadByStartId;
        } catch (Exception e) {
            Logger.error(e.toString());
        }
        return null;
    }

}
