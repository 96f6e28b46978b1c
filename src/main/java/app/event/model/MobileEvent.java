/*
 * Holds one event as public fields with one getter and setter per field, and nothing is validated
 * or converted on the way in or out.
 */
package app.event.model;

/**
 * One row of the mobile_event table; the field names are its columns and the keys of the JSON
 * event that is uploaded.
 */
public class MobileEvent {
    /**
     * Stays 0 until set, since a long field starts at zero.
     */
    public long id;
    /**
     * Keeps the time as text, so whatever format the writer uses is stored and returned unchanged.
     */
    public String happenTime;
    public String packageName;
    public String teyeId;
    public String eventType;
    public String eventSubType;
    public String eventId;
    /**
     * Carries the parameters as a single string rather than a map, so any structure inside it is
     * opaque to this class.
     */
    public String paraMap;
    public String appVersion;
    public String systemInfo;
    public String activityName;
    public String actionName;
    /**
     * An int, so an unset duration reads as 0, while the string fields stay null.
     */
    public int duration;
    public String errorType;
    public String errorMessage;

    public long getId() { return id; }
    public void setId(long id) { this.id = id; }
    public String getHappenTime() { return happenTime; }
    public void setHappenTime(String happenTime) { this.happenTime = happenTime; }
    public String getPackageName() { return packageName; }
    public void setPackageName(String packageName) { this.packageName = packageName; }
    public String getTeyeId() { return teyeId; }
    public void setTeyeId(String teyeId) { this.teyeId = teyeId; }
    public String getEventType() { return eventType; }
    public void setEventType(String eventType) { this.eventType = eventType; }
    public String getEventSubType() { return eventSubType; }
    public void setEventSubType(String eventSubType) { this.eventSubType = eventSubType; }
    public String getEventId() { return eventId; }
    public void setEventId(String eventId) { this.eventId = eventId; }
    public String getParaMap() { return paraMap; }
    public void setParaMap(String paraMap) { this.paraMap = paraMap; }
    public String getAppVersion() { return appVersion; }
    public void setAppVersion(String appVersion) { this.appVersion = appVersion; }
    public String getSystemInfo() { return systemInfo; }
    public void setSystemInfo(String systemInfo) { this.systemInfo = systemInfo; }
    public String getActivityName() { return activityName; }
    public void setActivityName(String activityName) { this.activityName = activityName; }
    public String getActionName() { return actionName; }
    public void setActionName(String actionName) { this.actionName = actionName; }
    public int getDuration() { return duration; }
    public void setDuration(int duration) { this.duration = duration; }
    public String getErrorType() { return errorType; }
    public void setErrorType(String errorType) { this.errorType = errorType; }
    public String getErrorMessage() { return errorMessage; }
    public void setErrorMessage(String errorMessage) { this.errorMessage = errorMessage; }

    @Override
    public String toString() {
        // Prints only id, happenTime, eventType, eventId, paraMap and errorType; packageName,
        // teyeId, systemInfo, errorMessage and the other fields are left out of any log line built
        // from it.
        return "MobileEvent{id=" + id + ", happenTime=" + happenTime + ", eventType=" + eventType
                + ", eventId=" + eventId + ", paraMap=" + paraMap + ", errorType=" + errorType + '}';
    }
}
