/*
 * Stores and reads mobile events through a content provider reached by ContentResolver, using the
 * URIs in ProviderUris. Writes go through insertBatchTo, which sends every event as one applyBatch
 * and empties the caller's list only when an id comes back. Reads return raw Cursors, mostly
 * ordered newest _id first, which callers must close. isProviderStarted checks through
 * PackageManager that the provider package declares providers, and isUnavailable reports its
 * negation. getTeyeId prefers the value cached in config and falls back to queryTeyeId.
 */
package app.event.dao;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import tct.datahub.config.ProviderUris;
import app.filemanager.util.Logger;
import app.event.model.MobileEvent;

public class ProviderEventDao extends DataHubClient implements MobileEventStore {
    final static String TAG="MobileEventDaoHelperRomImp";

    public ContentResolver resolver;
    /**
     * Set true once the provider package is found and never reset, so later isProviderStarted
     * calls skip the PackageManager lookup.
     */
    public boolean providerReady=false;

	public ProviderEventDao(Context context,String packageName) {
	    super(context, packageName);
	    resolver=this.context.getContentResolver();
	    String name=this.context.getApplicationInfo().packageName;
	}
   
    @Override
    public long batchInsert(List<MobileEvent> events) {
        if(events.size()==0) {
            Logger.info(TAG, "batchInsert, the newly event list has been cleared, quit batchInsert transaction.");
            return -1;
        }
       return insertBatchTo(events,ProviderUris.mobileEventUri);
    }

    // Returns the id of the last inserted row, or -1 on failure.
    public final long insertBatchTo(List<MobileEvent> events,Uri uri) {
        long result=-1;
        try {
            ArrayList<ContentProviderOperation> dbOperations=new ArrayList<ContentProviderOperation>();
            if(events.size()==0) {
                Logger.info(TAG, "batchInsert, the newly event list has been cleared, quit batchInsert transaction.");
                return -1;
            }
            Logger.info(TAG, "batchInsert, the newly event list size is:" + events.size()+"\n\r,the list is:"+events);

            ContentProviderOperation operation;
            // One insert operation per event, in list order; withYieldAllowed marks each operation
            // as a point where the provider may yield its transaction during this batch.
            for (MobileEvent mobileEvent : events) {

                operation=ContentProviderOperation.newInsert(uri)
		                .withValue("happenTime",mobileEvent.getHappenTime())
		                .withValue("packageName",mobileEvent.getPackageName())
		                .withValue("eventType",mobileEvent.getEventType())
		                .withValue("eventSubType",mobileEvent.getEventSubType())
		                .withValue("eventId",mobileEvent.getEventId())
		                .withValue("paraMap",mobileEvent.getParaMap())
		                .withValue("appVersion",mobileEvent.getAppVersion())
		                .withValue("systemInfo",mobileEvent.getSystemInfo())
		                .withValue("activityName",mobileEvent.getActivityName())
		                .withValue("actionName",mobileEvent.getActionName())
		                .withValue("errorType",mobileEvent.getErrorType())
		                .withValue("errorMessage",mobileEvent.getErrorMessage())
		                .withYieldAllowed(true)
		                .build();
		        dbOperations.add(operation);
            }
            // All operations go in one applyBatch call to the provider named by this authority
            // string; if it throws, the catch below logs it, result stays -1 and the caller's list
            // is kept.
            ContentProviderResult[] operationResults=resolver.
                    applyBatch("com.android.providers.tctdatahubprovider.TctDataHubProvider", dbOperations);
            if(operationResults!=null){
                // The id comes from the last operation's result uri, that is the row written for
                // the last event; an empty result array would throw here, so the catch logs it and
                // -1 is returned.
                result= ContentUris.parseId(operationResults[operationResults.length-1].uri);
                Logger.info(TAG, "batchInsert ,insert result size :"+operationResults.length+",insertId:"+result);
            }else{
                result=-1;
            }
            if(result!=-1){
                // The caller's list is emptied only once the batch is in, so failed events stay
                // for the next flush.
                events.clear();
                Logger.info(TAG, "batchInsert success!,insertId:"+result);
            }else{
                Logger.info(TAG, "batchInsert failed! ,insertId:"+result);
            }
        } catch (Exception e) {
            Logger.error(e.toString());
        }

        return result;
    }

    @Override
    public long insertEvent(ContentValues values) {
	    // Returns the id parsed from the last path segment of the uri that insert hands back.
	    return ContentUris.parseId(resolver.insert(ProviderUris.mobileEventUri, values));
    }

    @Override
    public Cursor queryByTimeRange(long startTime, long endTime) {
        // Both time bounds are inclusive; matching rows come newest _id first.
        return resolver.query(ProviderUris.mobileEventUri,
                null,
                "happenTime>=? and happenTime<=? ",
                new String[]{String.valueOf(startTime), String.valueOf(endTime)},
                "_id DESC");
    }

    @Override
    public Cursor queryByIdRange(long startId,long endId) {
        // Half-open range: startId 10 and endId 20 select ids 10 through 19, newest first.
        return resolver.query(ProviderUris.mobileEventUri,
                null,
                "_id>=? and _id<? ",
                new String[]{""+startId,""+endId},
                "_id DESC");
    }

    @Override
    public int deleteRange(long startId,long maxId) {
        // Uses the same half-open range as queryByIdRange, so deleting with the bounds just
        // queried removes exactly the rows that query returned.
        return resolver.delete(ProviderUris.mobileEventUri, "_id>=? and _id<? ",
                new String[]{""+startId,""+maxId});
    }

    @Override
    public Cursor queryNewestCursor() {
        // No selection, so every row is returned newest _id first and the cursor's first row is
        // the latest event.
        Cursor result=resolver.query(ProviderUris.mobileEventUri,
                null,
                null,
                null,
                "_id DESC");
        return result;
    }

    @Override
    public Cursor queryRecordDateCursor() {
        Cursor result=null;
        try {
            // Any exception is logged and null is returned, while an empty cursor is logged but
            // still returned, so callers must handle both null and zero rows.
            result = resolver.query(
                    ProviderUris.mobileEventRecordUri,
                    null,
                    null,
                    null,
                    "_id DESC");
        } catch (Exception e) {
            Logger.error(e.toString());
        }
        if(result == null||result.getCount()<=0){
            Logger.info(TAG,  "queryRecordDateMobileEventCursor, no MobileEvent record of type TYPE_RECORD_BY_DATE found !");
        }
        return result;
    }

    @Override
    public long insertActivitySession(ContentValues values) {
        return 0;
    }

    @Override
    public void migrateActivitySessions() {

    }

    @Override
    public boolean isUnavailable() {
        return !isProviderStarted();
    }
    
    public final boolean isProviderStarted() {
        // Only a positive result is cached; a failed check repeats the lookup on every call.
        if(providerReady){
            return true;
        }
        //check TctDatahubProvider is started
        try {
            PackageManager pm=context.getPackageManager();
            // getPackageInfo throws when the package is not installed, which the catch turns into
            // a false result.
            PackageInfo pi=pm.getPackageInfo("com.android.providers.tctdatahubprovider", PackageManager.GET_PROVIDERS);
            ProviderInfo[] providerInfoArray=pi.providers;
            if(providerInfoArray!=null){
                for(ProviderInfo pInfo:providerInfoArray){
                    if(pInfo.packageName.equals("com.android.providers.tctdatahubprovider")){
                        providerReady=true;
                        return true;
                    }
                }
            }
        } catch (Exception e) {
            Logger.error(e.toString());
        }
        Logger.info(TAG, "TctDatahubProvider hasn't started yet, quit insert.");
        return false;
    }

    @Override
    public String getTeyeId() {
        // Takes the id saved in config first; a null or empty value falls through to queryTeyeId.
        String result= config.getStoredTeyeId();
        if(TextUtils.isEmpty(result)){
            result=queryTeyeId();
            // Only a non-empty answer is saved, so an empty lookup is retried on the next call.
            if(!TextUtils.isEmpty(result)) {
                config.saveTeyeId(result);
            }
        }

        return result;
    }

}
