/*
 * Builds the endpoint addresses for uploads, config fetches and mobile data, choosing test or
 * production templates from ApiUrls through isBetaEnv. The upload templates are filled by
 * String.format with the teye id, a fixed package name, Build.PRODUCT, Build.DEVICE and a build
 * string, so their placeholders must follow that argument order.
 */
package app.upload.util;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import tct.datahub.config.ApiUrls;
import tct.datahub.config.FeatureFlags;
import tct.datahub.support.ConfigStore;

public class UploadUrls {
    public static boolean liteBuild = false;
    public static boolean forceBeta = false;

    public static String getTeyeIdUrl() {
        return "https://config.example/collection/get-teye-id";
    }

    public static String getUploadUrl(String teyeId, String build) {
        if (isBetaEnv()) {
            return String.format(
                    ApiUrls.testHeartbeatUrl,
                    teyeId,
                    "com.ralsalia.rom",
                    Build.PRODUCT,
                    Build.DEVICE,
                    build);
        } else {
            return String.format(
                    ApiUrls.romHeartbeatUrl,
                    teyeId,
                    "com.ralsalia.rom",
                    Build.PRODUCT,
                    Build.DEVICE,
                    build);
        }
    }

    public static String getConfigUrl(Context context, String configVersion) {
        // A null or empty version returns a fixed address that asks for version -1, before any
        // config or beta check.
        if (TextUtils.isEmpty(configVersion)) {
            return "https://config.example/get-config/?" +
                    "configurationName=datahub&version=-1";
        }
        if (ConfigStore.getInstance(context).isGpVersion()) {
            return isBetaEnv() ? String.format(ApiUrls.testConfigUrl, configVersion) : String.format(ApiUrls.romConfigUrl, configVersion);
        } else {
            // Only the beta branch replaces the product name with lite when liteBuild is set;
            // neither of these two templates receives configVersion.
            return isBetaEnv() ? String.format(ApiUrls.testConfigCodeUrl, "com.ralsalia.rom", liteBuild ? "lite" : Build.PRODUCT) :
                    String.format(ApiUrls.romConfigCodeUrl, "com.ralsalia.rom", Build.PRODUCT);
        }
    }

    public static boolean isBetaEnv() {
        // Beta is on if the build flag is set, if the datahub-beta log tag is loggable at VERBOSE
        // (which can be switched at runtime through a system property), or if forceBeta is set.
        return FeatureFlags.testBuild || Log.isLoggable("datahub-beta", Log.VERBOSE) || forceBeta;
    }

    public static String getBaseUrl() {
        return isBetaEnv() ? ApiUrls.testMobileDataUrl : ApiUrls.romMobileDataUrl;
    }

    public static String getAppBaseDataUrl() {
        // Both paths are appended to getBaseUrl, so they switch between test and production along
        // with it.
        return  getBaseUrl() + "appBaseData/";
    }

    public static String getDailyDataUrl() {
        return  getBaseUrl() + "dailyData/";
    }
}
