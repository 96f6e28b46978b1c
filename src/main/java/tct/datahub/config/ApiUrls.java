package tct.datahub.config;

/**
 * Templates for String.format, with %s filled in order. configCodePath takes packageName, then
 * codeName. heartbeatQuery takes teyeId, packageName, codeName, deviceName, mcc.
 */
public class ApiUrls {

    public static String mobileDataPath = "collection/mobile-data/";
    public static String configPath = "get-config/?configurationName=datahub&version=-1&packageName=%s";
    public static String configCodePath = "get-config/?configurationName=datahub&version=-1&packageName=%s&codeName=%s";
    public static String heartbeatPath = "collection/configheartbeat";
    public static String heartbeatQuery = "?configurationName=datahub&teyeId=%s&packageName=%s&codeName=%s&deviceName=%s&mcc=%s";
    /**
     * heartbeatPath has no trailing "?", so the query string supplies it:
     * "collection/configheartbeat?configurationName=datahub&...".
     */
    public static String heartbeatUrlTemplate = heartbeatPath + heartbeatQuery;

    /**
     * The one setting for the servers: the system property "datahub.server", a base URL such as
     * "http://127.0.0.1:8090/" (where the collector stand-in of stubs/host/collector serves),
     * replaces the host of every URL built here and in UploadUrls. Unset, the hosts written here
     * are used.
     */
    public static String toServer(String url) {
        String server = System.getProperty("datahub.server");
        return server == null ? url : url.replaceFirst("^https://[^/]+/", server);
    }

    public static String romBaseUrl = "https://collector.example/";
    public static String testBaseUrl = "https://staging.example/";

    /**
     * These finals are built once at class init. Reassigning romBaseUrl or the paths afterwards
     * does not change them.
     */
    public final static String romMobileDataUrl = romBaseUrl + mobileDataPath;
    public final static String testMobileDataUrl = testBaseUrl + mobileDataPath;

    public final static String romConfigUrl = romBaseUrl + configPath;
    public final static String testConfigUrl = testBaseUrl + configPath;

    public final static String romConfigCodeUrl = romBaseUrl + configCodePath;
    public final static String testConfigCodeUrl = testBaseUrl + configCodePath;

    public final static String romHeartbeatUrl = romBaseUrl + heartbeatUrlTemplate;
    public final static String testHeartbeatUrl = testBaseUrl + heartbeatUrlTemplate;

}
