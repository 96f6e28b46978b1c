package app.datahub.sdk.common.util;

import android.content.Context;
import android.os.Build;
import android.os.SystemProperties;
import android.telephony.TelephonyManager;

import java.util.Locale;

import tct.datahub.config.CountryCodes;

/**
 * Facts about the device for the SDK's switches and the payload's base info.
 */
public class DeviceUtils {

    /**
     * The SDK stays off in the countries of CountryCodes.
     */
    public static boolean isSdkEnabled() {
        return !CountryCodes.getCodes().contains(Locale.getDefault().getCountry());
    }

    /**
     * The vendor ROM's version; "" on any other device.
     */
    public static String getRomVersion() {
        return SystemProperties.get("ro.datahub.rom.version", "");
    }

    public static String getCountryCode(Context context) {
        return Locale.getDefault().getCountry();
    }

    public static String getProductModel() {
        return Build.MODEL;
    }

    public static String getDeviceId(Context context) {
        return getMcc(context);
    }

    public static String getDeviceName() {
        return Build.DEVICE;
    }

    public static String getModel() {
        return Build.MODEL;
    }

    public static String getBrand() {
        return Build.BRAND;
    }

    public static String getAndroidVersion() {
        return Build.VERSION.RELEASE;
    }

    public static String getDeviceType() {
        return Build.PRODUCT;
    }

    /**
     * The mobile country code of the SIM; "" without one.
     */
    public static String getMcc(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String operator = tm == null ? null : tm.getSimOperator();
        return operator != null && operator.length() >= 3 ? operator.substring(0, 3) : "";
    }
}
