/*
 * Forwards usage events to a DataHubManager, picking a date-keyed or time-keyed record type from
 * an integer flag. getInstance builds one shared reporter from the first context it is given. The
 * constructor logs any failure to get the manager and leaves it null, and every record method then
 * does nothing. recordTransferEvent builds on recordFrequency by also counting three specific
 * transfer failures under one combined event.
 */
package app.filemanager.util;

import android.content.Context;

import app.datahub.DataHubManager;

import java.util.Map;

import tct.gpdatahub.sdk.TctDataHubEventType;

/**
 * Reports usage events to DataHub.
 */
public class DataHubReporter {

    /**
     * Created lazily by getInstance; once it exists, the context passed to later calls is ignored.
     */
    private static DataHubReporter instance = null;
    private DataHubManager dataHub;

    public DataHubReporter(Context context) {
        if (dataHub == null && context != null) {
            try {
                // The application context is requested so that the manager does not keep a
                // shorter-lived context, such as an activity, alive.
                dataHub = DataHubManager.getInstance(context.getApplicationContext());
            } catch (Exception e) {
                Logger.error(e.getMessage());
            }
        }
    }

    public static DataHubReporter getInstance(Context context) {
        if (instance == null) {
            instance = new DataHubReporter(context);
        }
        return instance;
    }

    /**
     * 0--date, 1-- time
     */
    public final void recordFrequency(int value, String event) {
        try {
            if (dataHub != null) {
                // Only 0 and 1 are recorded; any other value is dropped without a log line.
                if (value == 0) {
                    Logger.debug("FREQUENCY_DATE " + event);
                    dataHub.trackEvent(TctDataHubEventType.TYPE_RECORD_BY_DATE, event);
                } else if (value == 1) {
                    Logger.debug("FREQUENCY_TIME " + event);
                    dataHub.trackEvent(TctDataHubEventType.TYPE_RECORD_BY_TIME, event);
                }
            }
        } catch (Exception e) {
            Logger.error(e.getMessage());
        }
    }

    public void recordFrequencyWithParams(int value, String event, Map<String, Object> params) {
        try {
            if (dataHub != null) {
                if (value == 0) {
                    Logger.debug("FREQUENCY_DATE " + event);
                    dataHub.trackEventWithParams(TctDataHubEventType.TYPE_RECORD_BY_DATE, event, params);
                } else if (value == 1) {
                    Logger.debug("FREQUENCY_TIME " + event);
                    dataHub.trackEventWithParams(TctDataHubEventType.TYPE_RECORD_BY_TIME, event, params);
                }
            }
        } catch (Exception e) {
            Logger.error(e.getMessage());
        }
    }

    public void recordTransferEvent(int value, String event) {
        // Each of these three failure reasons is counted twice: once under the shared
        // "Transfer_failed" event and once under its own name, so both a total and a breakdown are
        // recorded.
        if ("Transfer_failed_cancel".equals(event) || "Transfer_failed_network".equals(event)
            || "Transfer_failed_other".equals(event)) {
            recordFrequency(value, "Transfer_failed");
        }
        recordFrequency(value, event);
    }

}
