package tct.datahub.support;

import java.util.Map;

import org.json.JSONObject;

public class MapConverter {

    /**
     * The event parameters as a JSON object string; null for no parameters.
     */
    public static String toJsonString(Map<String, Object> map) {
        return map == null ? null : new JSONObject(map).toString();
    }
}
