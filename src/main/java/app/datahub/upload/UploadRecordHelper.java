/*
 * Writes and queries per-event upload outcomes through the UploadSdkManager singleton. The success
 * and failure helpers both go through insertUploadRecord. It carries forward the fail count
 * already stored for the event and adds one on failure, then inserts a row stamped with the
 * current date and time. The query and delete methods pass straight through to the manager.
 */
package app.datahub.upload;

import android.content.Context;

import app.filemanager.util.Logger;
import tct.datahub.support.TimeUtil;

import app.event.model.UploadRecord;

import java.util.ArrayList;
import java.util.List;

import tct.gpdatahub.sdk.internal.UploadSdkManager;

public class UploadRecordHelper {

    public static final String TAG = "b";

    public static int insertSuccessRecord(Context context, long eventId, int failedTimes, int errorCode, String respMsg) {
        // Marks the upload as successful, so insertUploadRecord keeps the stored fail count
        // unchanged; negative codes are clamped to 0.
        return insertUploadRecord(context, eventId, errorCode <= -1 ? 0 : errorCode, 0, true, respMsg);
    }

    public static int insertFailedRecord(Context context, long eventId, int failedTimes, int errorCode) {
        // Negative failedTimes values are clamped to 0; the response message is empty and the
        // stored fail count goes up by one.
        return insertUploadRecord(context, eventId, failedTimes <= -1 ? 0 : failedTimes, errorCode, false, "");
    }

    public static int insertUploadRecord(Context context, long eventId, int failedTimes, int errorCode, boolean isSuccess, String respMsg) {

        Logger.debug("insertUploadRecordByStartId");
        List<UploadRecord> models = UploadSdkManager.getInstance(context).queryUploadByStartId(eventId);
        int failTime = 0;

        // The stored count is used only when exactly one row matches; with none or several,
        // counting restarts from 0. Example: a stored failTime of 2 becomes 3 on failure and stays
        // 2 on success.
        if (models != null && models.size() == 1) {
            failTime = models.get(0).getFailTime();

            Logger.debug("insertUploadRecordByStartId exist failTime=" + failTime);
        }

        String uploadState = "success";
        if (!isSuccess) {
            failTime++;
            uploadState = "failed";
        }

        UploadSdkManager.getInstance(context).insertMobileEvent(
                TimeUtil.getDate(), eventId, uploadState, failTime, TimeUtil.getTime(), errorCode, failedTimes, respMsg);

        // Returns the fail count just written with this row.
        return failTime;
    }

    public static String queryRecordByKey(Context context, String date) {
        return UploadSdkManager.getInstance(context).queryMobileEventByDay(date);
    }

    public static String queryRecordInfo(Context context) {
        return UploadSdkManager.getInstance(context).queryRecordDateMobileEvent();
    }

    public static String queryRecordsBetween(Context context, long startId, long endId) {
        return UploadSdkManager.getInstance(context).queryMobileEventById(startId, endId);
    }

    public static void deleteUploadRecords(Context context, long startEventId, long endEventId) {
        UploadSdkManager.getInstance(context).deleteEvents(startEventId, endEventId);
    }

    public static long queryNewestEventId(Context context) {
        Logger.info(TAG, "[queryNewestEventId]:");
        return UploadSdkManager.getInstance(context).queryNewestMobileEventId();
    }

    public static List<String> querySuccessUploadTimes(Context context) {
        List<String> mList = new ArrayList<String>();
        Logger.info(TAG, "[querySuccessUploadTime]:");
        List<UploadRecord> models = UploadSdkManager.getInstance(context).querySuccessUpload();
        // Records that are null or lack an upload time are skipped; the remaining times keep the
        // manager's order.
        for (UploadRecord uploadModel : models) {
            if (uploadModel != null && uploadModel.getUploadTime() != null) {
                Logger.info(TAG, "[querySuccessUploadTime]: model=" + uploadModel);
                Logger.info(TAG, "[querySuccessUploadTime]: uploadTime=" + uploadModel.getUploadTime());
                mList.add(uploadModel.getUploadTime());
            }
        }

        return mList;
    }
}
