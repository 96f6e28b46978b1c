package app.core.util;

import android.app.AppGlobals;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import app.core.wifi.WifiApManager;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.List;

/**
 * Network state for PC share (the Wi-Fi address the server binds and shows) and for the analytics
 * uploader (whether an upload may run now).
 */
public class NetworkUtil {

    public static boolean isNetworkAvailable(Context context) {
        NetworkInfo info = activeNetwork(context);
        return info != null && info.isConnected();
    }

    public static boolean isWifiConnected(Context context) {
        NetworkInfo info = activeNetwork(context);
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    public static boolean isMobileConnected(Context context) {
        NetworkInfo info = activeNetwork(context);
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_MOBILE;
    }

    /**
     * An open network (no key management, no WEP key) is not safe for sharing files.
     */
    public static boolean isSafeWifi(Context context) {
        WifiManager wifi = wifiManager(context);
        WifiInfo info = wifi.getConnectionInfo();
        List<WifiConfiguration> configs = wifi.getConfiguredNetworks();
        if (info == null || configs == null) {
            return true;
        }
        for (WifiConfiguration config : configs) {
            if (config.networkId == info.getNetworkId()) {
                return !config.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.NONE) || config.wepKeys[0] != null;
            }
        }
        return true;
    }

    /**
     * The Wi-Fi IPv4 address as text, "0.0.0.0" when there is none.
     */
    public static String getHostAddress(Context context) {
        return WifiApManager.getInstance(context).getIpAddress();
    }

    /**
     * The address the web server binds: the Wi-Fi address.
     */
    public static InetAddress getLocalAddress() {
        try {
            return InetAddress.getByName(getHostAddress(AppGlobals.getInitialApplication()));
        } catch (UnknownHostException e) {
            return null;
        }
    }

    private static NetworkInfo activeNetwork(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getApplicationContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        return manager == null ? null : manager.getActiveNetworkInfo();
    }

    private static WifiManager wifiManager(Context context) {
        return (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }
}
