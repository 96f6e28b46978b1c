/*
 * Turns lists of MobileEvent into JSONArrays with one object per event, and wraps such arrays,
 * with one or two other values, into JSON strings for upload.
 */
package tct.datahub.support;

import app.event.model.MobileEvent;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds the upload payloads; an event's keys are the mobile_event columns.
 */
public class JsonBuilder {

    public static JSONArray toJsonArray(List<MobileEvent> events) {
        JSONArray array = new JSONArray();
        // A null list gives an empty array rather than null, so this method never returns null.
        if (events == null) {
            return array;
        }
        for (MobileEvent event : events) {
            JSONObject object = new JSONObject();
            try {
                // org.json drops a key whose value is null, so an event with no error message, for
                // example, yields an object without errorMessage.
                object.put("_id", event.getId());
                object.put("happenTime", event.getHappenTime());
                object.put("packageName", event.getPackageName());
                object.put("teyeId", event.getTeyeId());
                object.put("eventType", event.getEventType());
                object.put("eventSubType", event.getEventSubType());
                object.put("eventId", event.getEventId());
                object.put("paraMap", event.getParaMap());
                object.put("appVersion", event.getAppVersion());
                object.put("systemInfo", event.getSystemInfo());
                object.put("activityName", event.getActivityName());
                object.put("actionName", event.getActionName());
                object.put("duration", event.getDuration());
                object.put("errorType", event.getErrorType());
                object.put("errorMessage", event.getErrorMessage());
            } catch (JSONException e) {
                // every key is a plain string, so put cannot fail
            }
            array.put(object);
        }
        return array;
    }

    /**
     * Builds {k1: v1, k2: v2} in one chain. A null v1 or v2 leaves its key out, and a
     * JSONException gives null instead of a string.
     */
    public static String toJson(String k1, String v1, String k2, JSONArray v2) {
        try {
            return new JSONObject().put(k1, v1).put(k2, v2).toString();
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * The same with a nested object as the second value, giving {k1: v1, k2: {...}, k3: [...]}.
     */
    public static String toJsonWithObject(String k1, String v1, String k2, JSONObject v2, String k3, JSONArray v3) {
        try {
            return new JSONObject().put(k1, v1).put(k2, v2).put(k3, v3).toString();
        } catch (JSONException e) {
            return null;
        }
    }
}
