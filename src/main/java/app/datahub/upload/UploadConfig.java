/*
 * Holds the scheduling and upload settings as a lazily created singleton. The constructor picks a
 * default policy flag from the host package, and every other field starts from its declared
 * default. When ConfigSettings loads the file, readXml overwrites nearly all of them from the
 * attributes of an upload element. writeXml emits the same attributes in the same form. The
 * setters change memory only; nothing reaches the file until ConfigSettings.save runs.
 */
package app.datahub.upload;

import android.content.Context;

import tct.datahub.support.ProcessUtils;
import com.android.internal.util.XmlUtils;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlSerializer;

/**
 * UploadConfig
 */
public class UploadConfig extends ConfigSettings.ConfigRecord {

    /**
     * Guards only the first creation of the shared instance.
     */
    public static final Object LOCK = new Object();
    public static volatile UploadConfig instance = null;
    // Fields
    //<upload last_upload_date="" last_query_time=""
    //default_upload_grade="" expect_time="" max_records_to_query="30" />
    public String lastUploadDate = null;

    /**
     * Stored as a string in attribute last_query_time; a missing attribute reads back as null.
     */
    public String lastQueryTime = null;

    /**
     * Read as a required int; a missing default_upload_grade attribute makes readXml throw.
     */
    public int defaultUploadGrade = 0;

    /**
     * Stored as the string attribute expect_time; setExpectTime changes only memory.
     */
    public String expectTime = null;

    /**
     * The default of 30 holds only until a loaded upload element overwrites it.
     */
    public int maxRecordsToQuery = 30;

    /**
     * Read from max_failed_times on load; 50 is only the pre-load default.
     */
    public int maxFailedTimes = 50;

    // interval time for scheduling, unit in seconds
    public int scheduleIntervalSecond = 5 * 60;  // default 5min

    /**
     * Long counter persisted as un_upload_mobile_event_index; starts at 1 before anything is
     * loaded.
     */
    public long unUploadMobileEventIndex = 1;

    /**
     * Companion counter to unUploadMobileEventIndex, persisted as un_query_mobile_event_index and
     * also starting at 1.
     */
    public long unQueryMobileEventIndex = 1;

    /**
     * Persisted as max_mobile_events_for_upload; 100 before any load.
     */
    public int maxMobileEventsForUpload = 100;

    /**
     * Defaults to true, but a loaded upload element without is_datahub_enable sets it to false,
     * since readBooleanAttribute treats a missing value as false.
     */
    public boolean datahubEnable = true;

    /**
     * Read from is_user_setup_complete, so it stays false when the attribute is absent.
     */
    public boolean userSetupComplete = false;

    /**
     * Read and written as teye_id; left out of the file while null.
     */
    public String teyeId = null;

    /**
     * Printed in hex by toString. The constructor's host-based value is replaced by
     * upload_policy_flag on load.
     */
    public int uploadPolicyFlag = 0;

    /**
     * Persisted as is_upload_base_info; false when absent.
     */
    public boolean uploadBaseInfo = false;

    /**
     * Persisted as the long schedule_next_time; zero until set or loaded.
     */
    public long scheduleNextTime = 0;

    /**
     * Version code stored under pkg_version_code, the same attribute name BaseInfoRecord uses
     * inside its own element.
     */
    public int versionCode = -1;

    /**
     * 指标策略执行方案间隔时长。
     * default value is 24h
     */
    public int countsPolicyIntervalHours = 24;

    /**
     * String persisted as last_upload_fixed_rec_date; null until set or loaded, and omitted from
     * the file while null.
     */
    public String lastUploadFixedRecDate = null;

    /**
     * Not read or written by readXml or writeXml, so a load never changes it;
     * getQueryIntervalMillis turns the default into 1,800,000.
     */
    public int queryIntervalMinutes = 30; // 30 min

    /**
     * Printed in hex by toString, like uploadPolicyFlag.
     */
    public int uploadControlReqFlag = 0;

    /**
     * Defaults to 0 and is read from request_service_config_interval_hours, an attribute name that
     * differs from the field name.
     */
    public int requestConfigIntervalHours = 0;

    /**
     * Chooses among three fixed policy values: the launcher package check comes first, then the
     * system package named android, otherwise the last value.
     */
    public UploadConfig(Context context) {
        if (0 == 0) {
            // Default upload policy depends on the host package
            String packName = context.getPackageName();
            if (ProcessUtils.isLauncherPackage(packName)) {
                uploadPolicyFlag = 22;
            } else if ("android".equals(packName)) {
                uploadPolicyFlag = 16;
            } else {
                uploadPolicyFlag = 24;
            }
        }

    }

    /**
     * Double-checked locking over a volatile field; the first caller's context decides the default
     * policy flag for every later caller.
     */
    public static final UploadConfig getInstance(Context context) {
        if (instance == null) {
            synchronized (LOCK) {
                if (instance == null) {
                    instance = new UploadConfig(context);
                }
            }
        }

        return instance;
    }

    public boolean isUserSetupComplete() {
        return userSetupComplete;
    }

    /**
     * Every int and long attribute is required. readIntAttribute and readLongAttribute throw an
     * IOException when one is missing or not numeric, and the fields assigned before it stay
     * changed. Missing booleans read as false and missing strings as null.
     */
    public void readXml(XmlPullParser in) throws IOException {

        lastUploadDate = in.getAttributeValue(null, "last_upload_date");
        lastQueryTime = in.getAttributeValue(null, "last_query_time");
        defaultUploadGrade = XmlUtils.readIntAttribute(in, "default_upload_grade");
        expectTime = in.getAttributeValue(null, "expect_time");
        maxRecordsToQuery = XmlUtils.readIntAttribute(in, "max_records_to_query");
        maxFailedTimes = XmlUtils.readIntAttribute(in, "max_failed_times");
        // The attribute is read in seconds; the field's 300 default applies only when no upload
        // element has been loaded.
        scheduleIntervalSecond = XmlUtils.readIntAttribute(in, "schedule_interval_second");
        userSetupComplete = XmlUtils.readBooleanAttribute(in, "is_user_setup_complete");
        unUploadMobileEventIndex = XmlUtils.readLongAttribute(in, "un_upload_mobile_event_index");
        unQueryMobileEventIndex = XmlUtils.readLongAttribute(in, "un_query_mobile_event_index");
        maxMobileEventsForUpload = XmlUtils.readIntAttribute(in, "max_mobile_events_for_upload");
        datahubEnable = XmlUtils.readBooleanAttribute(in, "is_datahub_enable");
        teyeId = XmlUtils.readStringAttribute(in, "teye_id");
        uploadPolicyFlag = XmlUtils.readIntAttribute(in, "upload_policy_flag");
        uploadBaseInfo = XmlUtils.readBooleanAttribute(in, "is_upload_base_info");
        scheduleNextTime = XmlUtils.readLongAttribute(in, "schedule_next_time");
        versionCode = XmlUtils.readIntAttribute(in, "pkg_version_code");
        countsPolicyIntervalHours = XmlUtils.readIntAttribute(in, "counts_policy_schedule_interval_hours");
        lastUploadFixedRecDate = XmlUtils.readStringAttribute(in, "last_upload_fixed_rec_date");
        uploadControlReqFlag = XmlUtils.readIntAttribute(in, "upload_control_req_flag");
        requestConfigIntervalHours = XmlUtils.readIntAttribute(in, "request_service_config_interval_hours");
    }

    /**
     * Setters like this one change memory only; ConfigSettings.save must run for the value to
     * persist.
     */
    public void setCountsPolicyIntervalHours(int countsPolicyIntervalHours) {
        this.countsPolicyIntervalHours = countsPolicyIntervalHours;
    }

    public void setDatahubEnable(boolean datahubEnable) {
        this.datahubEnable = datahubEnable;
    }

    public void setExpectTime(String expectTime) {
        this.expectTime = expectTime;
    }

    public void setScheduleIntervalSecond(int scheduleIntervalSecond) {
        this.scheduleIntervalSecond = scheduleIntervalSecond;
    }

    public void setLastQueryTime(String lastQueryTime) {
        this.lastQueryTime = lastQueryTime;
    }

    public void setLastUploadDate(String lastUploadDate) {
        this.lastUploadDate = lastUploadDate;
    }

    public void setLastUploadFixedRecDate(String lastUploadFixedRecDate) {
        this.lastUploadFixedRecDate = lastUploadFixedRecDate;
    }

    public void setMaxFailedTimes(int maxFailedTimes) {
        this.maxFailedTimes = maxFailedTimes;
    }

    public void setMaxMobileEventsForUpload(int maxMobileEventsForUpload) {
        this.maxMobileEventsForUpload = maxMobileEventsForUpload;
    }

    public void setRequestConfigIntervalHours(int requestConfigIntervalHours) {
        this.requestConfigIntervalHours = requestConfigIntervalHours;
    }

    public void setScheduleNextTime(long scheduleNextTime) {
        this.scheduleNextTime = scheduleNextTime;
    }

    public void setTeyeId(String teyeId) {
        this.teyeId = teyeId;
    }

    public void setUnQueryMobileEventIndex(long unQueryMobileEventIndex) {
        this.unQueryMobileEventIndex = unQueryMobileEventIndex;
    }

    public void setUnUploadMobileEventIndex(long unUploadMobileEventIndex) {
        this.unUploadMobileEventIndex = unUploadMobileEventIndex;
    }

    public void setUploadBaseInfo(boolean uploadBaseInfo) {
        this.uploadBaseInfo = uploadBaseInfo;
    }

    public void setUploadControlReqFlag(int uploadControlReqFlag) {
        this.uploadControlReqFlag = uploadControlReqFlag;
    }

    public void setUploadPolicyFlag(int uploadPolicyFlag) {
        this.uploadPolicyFlag = uploadPolicyFlag;
    }

    public void setVersionCode(int versionCode) {
        this.versionCode = versionCode;
    }

    /**
     * Attribute names here must match those read in readXml. Null string fields are omitted and
     * readXml reads them back as null, so strings round-trip.
     */
    public void writeXml(XmlSerializer out) throws IOException {

        out.startTag(null, "upload");
        XmlUtils.writeStringAttribute(out, "last_upload_date",
                getLastUploadDate());
        XmlUtils.writeStringAttribute(out, "last_query_time", getLastQueryTime());
        XmlUtils.writeIntAttribute(out, "default_upload_grade",
                getDefaultUploadGrade());
        XmlUtils.writeStringAttribute(out, "expect_time",
                getExpectTime());
        XmlUtils.writeIntAttribute(out, "max_records_to_query",
                getMaxRecordsToQuery());
        XmlUtils.writeIntAttribute(out, "max_failed_times",
                getMaxFailedTimes());
        XmlUtils.writeIntAttribute(out,
                "schedule_interval_second",
                getScheduleIntervalSecond());
        XmlUtils.writeBooleanAttribute(out,
                "is_user_setup_complete",
                isUserSetupComplete());
        XmlUtils.writeLongAttribute(out, "un_upload_mobile_event_index", getUnUploadMobileEventIndex());
        XmlUtils.writeLongAttribute(out, "un_query_mobile_event_index", getUnQueryMobileEventIndex());
        XmlUtils.writeIntAttribute(out, "max_mobile_events_for_upload", getMaxMobileEventsForUpload());
        XmlUtils.writeBooleanAttribute(out, "is_datahub_enable", isDatahubEnable());
        XmlUtils.writeStringAttribute(out, "teye_id", getTeyeId());
        XmlUtils.writeIntAttribute(out, "upload_policy_flag", getUploadPolicyFlag());
        XmlUtils.writeBooleanAttribute(out, "is_upload_base_info", isUploadBaseInfo());
        XmlUtils.writeLongAttribute(out, "schedule_next_time", getScheduleNextTime());
        XmlUtils.writeIntAttribute(out, "pkg_version_code", getVersionCode());
        XmlUtils.writeIntAttribute(out, "counts_policy_schedule_interval_hours", getCountsPolicyIntervalHours());
        XmlUtils.writeStringAttribute(out, "last_upload_fixed_rec_date", getLastUploadFixedRecDate());
        XmlUtils.writeIntAttribute(out, "upload_control_req_flag", getUploadControlReqFlag());
        XmlUtils.writeIntAttribute(out, "request_service_config_interval_hours", getRequestConfigIntervalHours());
        out.endTag(null, "upload");

    }

    public final int getCountsPolicyIntervalHours() {
        return countsPolicyIntervalHours;
    }

    /**
     * @return countsPolicyIntervalHours*1000*3600;
     */
    public int getCountsPolicyIntervalMillis() {
        // Example: the default 24 hours gives 24 × 3,600,000 = 86,400,000 ms, returned as an int.
        return countsPolicyIntervalHours * 3600000;
    }

    public int getDefaultUploadGrade() {
        return defaultUploadGrade;
    }

    public String getExpectTime() {
        return expectTime;
    }

    public int getScheduleIntervalSecond() {
        return scheduleIntervalSecond;
    }

    public String getLastQueryTime() {
        return lastQueryTime;
    }

    public String getLastUploadDate() {
        return lastUploadDate;
    }

    public String getLastUploadFixedRecDate() {

        return lastUploadFixedRecDate;
    }

    public int getMaxFailedTimes() {
        return maxFailedTimes;
    }

    public int getMaxMobileEventsForUpload() {
        return maxMobileEventsForUpload;
    }

    public int getMaxRecordsToQuery() {
        return maxRecordsToQuery;
    }

    public int getRequestConfigIntervalHours() {
        return requestConfigIntervalHours;
    }

    public long getScheduleNextTime() {
        return scheduleNextTime;
    }

    public String getTeyeId() {
        return teyeId;
    }

    public long getUnQueryMobileEventIndex() {
        return unQueryMobileEventIndex;
    }

    public long getUnUploadMobileEventIndex() {
        return unUploadMobileEventIndex;
    }

    @Override
    public String toString() {
        // Flags are shown in hex, so a policy flag of 24 prints as 0x18.
        return "UploadConfigInfo{" +
                "mLastUploadDate ='" + lastUploadDate + '\'' +
                ", mLastQueryTime ='" + lastQueryTime + '\'' +
                ", mExpectTime =" + expectTime +
                ", mDefaultUploadGrade =" + defaultUploadGrade +
                ", mMaxRecordsToQuery =" + maxRecordsToQuery +
                ", mMaxFailedTimes =" + maxFailedTimes +
                ", mIntervalTimeSecond =" + scheduleIntervalSecond +
                ", mIsUserSetUpComplete =" + userSetupComplete +
                ", mUnUploadMobileEventIndex =" + unUploadMobileEventIndex +
                ", mUnQueryMobileEventIndex =" + unQueryMobileEventIndex +
                ", mMaxMobileEventsForUpload =" + maxMobileEventsForUpload +
                ", mIsDataHubEnable =" + datahubEnable +
                ", mTEyeId =" + teyeId +
                ", mUploadPolicyFlag =" + "0x" + Integer.toHexString(uploadPolicyFlag) +
                ", mIsUploadBaseInfo =" + uploadBaseInfo +
                ", mScheduleNextTime =" + scheduleNextTime +
                ", mVersionCode =" + versionCode +
                ", mCountsPolicyIntervalHours =" + countsPolicyIntervalHours +
                ", mLastUploadFixedRecDate =" + lastUploadFixedRecDate +
                ", mUploadControlReqFlag =" + "0x" + Integer.toHexString(uploadControlReqFlag) +
                ", mRequestConfigIntervalHours =" + requestConfigIntervalHours +
                '}';
    }

    public int getUploadControlReqFlag() {
        return uploadControlReqFlag;
    }

    public int getQueryIntervalMillis() {
        // Example: 30 minutes × 60 × 1000 = 1,800,000 ms.
        return queryIntervalMinutes * 60 * 1000;
    }

    public int getUploadPolicyFlag() {
        return uploadPolicyFlag;
    }

    public int getVersionCode() {
        return versionCode;
    }

    public boolean isDatahubEnable() {
        return datahubEnable;
    }

    public boolean isUploadBaseInfo() {
        return uploadBaseInfo;
    }

}
