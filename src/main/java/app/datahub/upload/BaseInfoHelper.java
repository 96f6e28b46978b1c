/*
 * Collects facts about the device and about one installed package into a flat JSON object for
 * upload. buildBaseInfoJson first builds a DeviceInfo and an AppInfo. It then copies their getters
 * into the object under fixed keys, together with the caller's id and a fixed SDK version string.
 * The app side is found by scanning the installed package list for an exact package name. The
 * device's ROM flag is set by scanning the same list for a fixed provider package.
 */
package app.datahub.upload;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import tct.datahub.support.AppLabelUtils;
import app.datahub.sdk.common.util.DeviceUtils;
import app.filemanager.util.Logger;
import tct.datahub.support.TimeUtil;

import app.datahub.sdk.upload.model.AppInfo;
import app.datahub.sdk.upload.model.DeviceInfo;

import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class BaseInfoHelper {

    /**
     * Describes the calling application itself by passing its own package name.
     */
    public static JSONObject buildBaseInfo(Context context, String teyeId) {
        return buildBaseInfoJson(context, teyeId, context.getPackageName());
    }

    /**
     * Both info objects are built before the try block, so exceptions thrown while building them
     * reach the caller instead of being logged here. A JSONException is only logged, and the
     * object is returned with whatever keys were put before the failure.
     */
    public static JSONObject buildBaseInfoJson(Context context, String teyeId, String packageName) {

        JSONObject root = new JSONObject();

        DeviceInfo deviceInfo = buildDeviceInfo(context);
        AppInfo appInfo = buildAppInfo(context, packageName);

        try {
            root.put("teyeId", teyeId);

            root.put("deviceName", deviceInfo.getDeviceName());
            root.put("model", deviceInfo.getModel());
            root.put("brand", deviceInfo.getBrand());
            root.put("androidVersion", deviceInfo.getAndroidVersion());
            root.put("romVersion", deviceInfo.getRomVersion());
            root.put("deviceType", deviceInfo.getDeviceType());
            root.put("timeZone", deviceInfo.getTimeZone());
            root.put("mcc", deviceInfo.getMcc());
            root.put("isRomDevice", deviceInfo.isRomDevice());

            root.put("appVersion", appInfo.getAppVersion());
            root.put("appInstallSource", appInfo.getAppInstallSource());
            root.put("packageName", appInfo.getPackageName());

            root.put("datahub_sdk_version", "2.00.24");

        } catch (JSONException e) {
            Logger.info("BaseInfoHelper", "[getBaseInfoJsonString] put exception!");
            Logger.error("BaseInfoHelper", e.toString());
        }
        return root;
    }

    /**
     * Linear scan that stops at the first exact, case-sensitive match; the result feeds the
     * isRomDevice flag.
     */
    public static boolean isDatahubProviderInstalled(Context context) {
        boolean result = false;
        PackageManager localPackageManager = context.getPackageManager();
        List installedPkgs = localPackageManager.getInstalledPackages(0);
        Iterator<PackageInfo> it = installedPkgs.iterator();
        while (it.hasNext()) {
            PackageInfo localPackageInfo = it.next();
            if (localPackageInfo.packageName.equals("com.android.providers.tctdatahubprovider")) {
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * If no installed package matches, the returned AppInfo stays as freshly constructed, so the
     * caller gets no error, only unset fields.
     */
    public static AppInfo buildAppInfo(Context context, String packageName) {
        Logger.info("BaseInfoHelper", "[makeAppInfo] context=" + context + ", packageName=" + packageName);

        AppInfo appInfo = new AppInfo();
        PackageManager pm = context.getPackageManager();
        List<PackageInfo> packageInfos = pm.getInstalledPackages(0);
        Iterator<PackageInfo> it = packageInfos.iterator();
        while (it.hasNext()) {
            PackageInfo pinfo = it.next();
            if (pinfo.packageName.equals(packageName)) {

                int labelid = pinfo.applicationInfo.labelRes;
                appInfo.setLabel(AppLabelUtils.getAppLabel(context, pinfo.packageName, labelid));
                // Concatenating with an empty string turns a null versionName into the text "null"
                // instead of a null value.
                appInfo.setAppVersion("" + pinfo.versionName);
                appInfo.setAppInstallSource(pm.getInstallerPackageName(pinfo.packageName));
                appInfo.setPackageName(pinfo.packageName);
                break;
            }
        }

        return appInfo;
    }

    public static DeviceInfo buildDeviceInfo(Context context) {
        DeviceInfo device = new DeviceInfo();
        device.setDeviceName(DeviceUtils.getDeviceName());
        device.setModel(DeviceUtils.getModel());
        device.setBrand(DeviceUtils.getBrand());
        device.setAndroidVersion(DeviceUtils.getAndroidVersion());
        device.setRomVersion(DeviceUtils.getRomVersion());
        device.setDeviceType(DeviceUtils.getDeviceType());
        device.setTimeZone(TimeUtil.getTimeZone());
        device.setMcc(DeviceUtils.getMcc(context));

        // The ROM flag comes only from whether the provider package is installed.
        device.setRomDevice(isDatahubProviderInstalled(context));
        return device;
    }
}
