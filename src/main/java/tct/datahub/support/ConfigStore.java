/*
 * Process-wide settings source for the data hub. It decides whether this module is a GP or ROM
 * version, whether tracking is on by default or per app, and where stored ids are read.
 * isGpVersion consults, in order, a SharedPreferences value, a log-tag force switch, a static
 * cache, then string resources looked up by name. getInstance must run before getTeyeIdFromGp,
 * because the constructor sets the FileUtil.dataDir that the XML read depends on.
 */
package tct.datahub.support;

import app.filemanager.util.Logger;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.TextUtils;

import tct.datahub.config.ProviderUris;
import app.datahub.sdk.store.TeyeIdStore;

import java.io.File;
import java.util.HashMap;

public class ConfigStore {
    public static final String TAG = "a";

    public static final Object lock = new Object();
    public static ConfigStore instance;
    public static String sdkVersionKey = "sdk_version_set_by_code";
    public static String teyeIdKey = "teyeId";
    /**
     * Keyed by resource name and filled on the first lookup, so later resource changes are not
     * seen in this process.
     */
    public static HashMap<String, Boolean> cache = new HashMap<>();

    public Context context;
    public boolean initialized = true;
    public String insertType;

    /**
     * Sets the shared FileUtil.dataDir to this app's files directory with a trailing separator.
     */
    public ConfigStore(Context context) {
        this.context = context;
        FileUtil.dataDir = context.getFilesDir().getPath() + File.separator;
        insertType = ConfigStore.INSERT_TYPE_ONE;
    }

    /**
     * Creates the single instance under the lock and keeps the first caller's context.
     */
    public final static ConfigStore getInstance(Context context) {
        synchronized (lock) {
            if (instance == null) {
                instance = new ConfigStore(context);
            }
            return instance;
        }
    }

    public static final String INSERT_TYPE_ONE = "insert_type_one";

    public String getInsertType() {
        return insertType;
    }


    /**
     * Looks up a string resource by name in the given package. Returns null when the name resolves
     * to identifier 0 or the lookup throws.
     */
    public final String getStringResource(String key, String pkgName) {
        String res = null;
        try {
            Resources r = context.getResources();
            @SuppressLint("DiscouragedApi") int rid = r.getIdentifier(key, "string", pkgName);
            if (rid != 0) {
                res = r.getString(rid);
            }
        } catch (Resources.NotFoundException e) {
            Logger.warn(TAG, "Resources.NotFoundException");
        } catch (Exception e) {
            Logger.error(e.toString());
        }
        return res;
    }

    /**
     * Returns null for the system "android" package. Otherwise it returns the stored value, or
     * "default" when the value is unset or the read fails; isGpVersion treats only "ROM" and "GP"
     * as decisive.
     */
    public final String getSdkVersionByCode() {
        String sdkVersion = "default";

        try {
            String pkgName = context.getPackageName();
            if ("android".equals(pkgName)) {
                return null;
            }

            SharedPreferences prefs = context.getSharedPreferences(sdkVersionKey, Context.MODE_PRIVATE);
            sdkVersion = prefs.getString(sdkVersionKey, "default");
        } catch (Exception e) {
            Logger.warn(TAG, "getSdkVersionByCode failed. " + e.toString());
        }
        Logger.info(TAG, "getSdkVersionByCode, sdk_version: " + sdkVersion);
        return sdkVersion;
    }

    @Deprecated
    public String getTeyeIdFromGp() {
        String teyeId = "";
        try {
            teyeId = FileUtil.readXmlValue(teyeIdKey, FileUtil.dataDir, "teyeId.xml");
            Logger.info(TAG, "getTeyeIdFromGP,teyeId: " + teyeId);
        } catch (Exception e) {
            Logger.error(e.toString());
        }
        return teyeId;
    }

    public String getStoredTeyeId() {
        return TeyeIdStore.getInstance(context).getTeyeId();
    }

    public void saveTeyeId(String teyeId) {
        TeyeIdStore.getInstance(context).setTeyeId(teyeId);
    }

    /**
     * For GP versions outside the system package, an app-set preference wins, falling back to the
     * resource default, and a read failure means false. All other cases use the resource default
     * directly.
     */
    public boolean isTrackEnabledFromApp() {
        if (isGpVersion() && !"android".equals(context.getPackageName())){
            try {
                SharedPreferences prefs = context.getSharedPreferences("appTrackConfig", Context.MODE_PRIVATE);
                return prefs.getBoolean("isTrackEnableFromApp", isDefaultDatahubEnabled());
            } catch (Exception e) {
                Logger.exception(TAG, "getTrackBehaviorFromApp failed:", e);
            }
            return false;
        }
        return isDefaultDatahubEnabled();
    }

    public boolean isInitialized() {
        return initialized;
    }

    /**
     * Tries the first named package's resource, then the "android" package's. Only the exact value
     * "off" disables tracking, so a missing resource means enabled.
     */
    public boolean isDefaultDatahubEnabled() {
        if (cache.get("config_default_datahub_enable") != null) {
            boolean enable = cache.get("config_default_datahub_enable");
            return enable;
        }

        String pkgName = "com.ralsalia";
        String enable = getStringResource("config_default_datahub_enable", pkgName);

        if (TextUtils.isEmpty(enable)) {
            pkgName = "android";
            enable = getStringResource("config_default_datahub_enable", pkgName);
        }

        boolean res = true;
        if ("off".equals(enable))
            res = false;

        cache.put("config_default_datahub_enable", res);
        return res;
    }

    /**
     * Example: with no stored value, no force tag and a resource value of "ROM", the result is
     * false and is cached; any other or missing resource value gives true.
     */
    public boolean isGpVersion() {
        String version = getSdkVersionByCode();
        if ("ROM".equals(version))
            return false;
        else if ("GP".equals(version))
            return true;

        // The stored value and the force tag are both checked before the cache, so either one
        // takes effect even after a cached answer exists.
        if (ProviderUris.forceGpLogging) {
            Logger.info(TAG, "[isGPVersion] force DEBUG_FORCE_USE_GP_VERSION");
            return true;
        }

        if (cache.get("tct.gpdatahub.sdk_type_is_gp") != null) {
            boolean isGp = cache.get("tct.gpdatahub.sdk_type_is_gp");
            return isGp;
        }

        String pkgName = "com.ralsalia";
        String type = getStringResource("config_tct.gpdatahub.sdk_type", pkgName);

        if (TextUtils.isEmpty(type)) {
            pkgName = "android";
            type = getStringResource("config_tct.gpdatahub.sdk_type", pkgName);
        }

        boolean isGp = true;
        if ("ROM".equals(type)) {
            isGp = false;
        }

        cache.put("tct.gpdatahub.sdk_type_is_gp", isGp);

        if (isGp) {
            Logger.info(TAG, "this is GP Version.");
        }

        return isGp;
    }
}
