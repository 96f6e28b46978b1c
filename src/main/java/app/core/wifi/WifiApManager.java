/*
 * Wraps the system WifiManager to read the device IP, turn Wi-Fi on, and check, cancel or shut
 * down the hotspot, reaching hidden framework members by reflection. The static block resolves
 * those methods and the AP state constants once per class load, and instance methods invoke a
 * method only when it was found, logging reflection failures instead of throwing. One shared
 * instance also owns a main-thread Handler that turns status messages into one-shot calls on the
 * registered HotspotCallbacks. Shutdown takes a different path by SDK level.
 */
package app.core.wifi;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Parcelable;

import app.core.util.FileShareLog;

import com.ralsalia.pcshare.service.LOHService;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class WifiApManager {
	public static WifiApManager instance;
	public Context context;
	public WifiManager wifiManager;
	/**
	 * Pending listeners for the next hotspot result; the handler clears the list after notifying,
	 * so each registered callback hears at most one outcome.
	 */
	public List<HotspotCallback> callbacks = new ArrayList<>();
	public Handler handler;
	public static Method isWifiApEnabledMethod;
	public static Method setWifiApEnabledMethod;
	public static Method cancelLocalOnlyHotspotMethod;
	/**
	 * The starting values 10 to 14 stay in effect if the hidden constants can't be read. The
	 * static block overwrites them in order inside one try, so if WIFI_AP_STATE_ENABLING is
	 * missing, disabling and disabled get the framework values while enabling, enabled and failed
	 * keep 12, 13 and 14.
	 */
	public static final AtomicInteger apStateDisabling = new AtomicInteger(10);
	public static AtomicInteger apStateDisabled = new AtomicInteger(11);
	public static AtomicInteger apStateEnabling = new AtomicInteger(12);
	public static AtomicInteger apStateEnabled = new AtomicInteger(13);
	public static AtomicInteger apStateFailed = new AtomicInteger(14);

	static {
		// Hidden members can't be reached through the public API, so declared methods are matched
		// by name; a method field left null makes the matching call a no-op later.
		Class clz = WifiManager.class;
		Method[] methods = clz.getDeclaredMethods();
		for (Method method : methods) {
			String name = method.getName();
			if ("getWifiApState".equals(name)) {	//获取wifi ap状态
			} else if ("isWifiApEnabled".equals(name)) { //ap已打开，热点开启
				isWifiApEnabledMethod = method;
			} else if ("setWifiApEnabled".equals(name)) { //设置热点启用或禁用
				Class[] args = method.getParameterTypes();
				// Keeps only the (WifiConfiguration, boolean) overload so that invoke(wifiManager,
				// null, false) in disableAp and stopTethering matches its parameters.
				if (args.length == 2 && args[0] == WifiConfiguration.class && args[1] == boolean.class) {
					setWifiApEnabledMethod = method;
				}
			} else if ("getWifiApConfiguration".equals(name)) { //获取热点名称密码
			} else if ("connect".equals(name)) {
				Class[] args = method.getParameterTypes();
				try {
					if (args.length == 2 && args[0] == int.class) {
						// Loads the class only to check that it exists; a missing class is logged
						// and the scan goes on.
						Class.forName("android.net.wifi.WifiManager$ActionListener");
					}
				} catch (ClassNotFoundException e) {
					FileShareLog.error("TctWifiManager.init Error2: "+e.getCause());
				}
			} else if ("cancelLocalOnlyHotspotRequest".equals(name)) {
				cancelLocalOnlyHotspotMethod = method;
			}
		}
		//Get WifiManager hidden static Fields in reflect for ap status.
		try {
			Field fieldDisable = WifiManager.class.getDeclaredField("WIFI_AP_STATE_DISABLING");
			fieldDisable.setAccessible(true);
			apStateDisabling.set(fieldDisable.getInt(null));
			fieldDisable = WifiManager.class.getDeclaredField("WIFI_AP_STATE_DISABLED");
			fieldDisable.setAccessible(true);
			apStateDisabled.set(fieldDisable.getInt(null));
			fieldDisable = WifiManager.class.getDeclaredField("WIFI_AP_STATE_ENABLING");
			fieldDisable.setAccessible(true);
			apStateEnabling.set(fieldDisable.getInt(null));
			fieldDisable = WifiManager.class.getDeclaredField("WIFI_AP_STATE_ENABLED");
			fieldDisable.setAccessible(true);
			apStateEnabled.set(fieldDisable.getInt(null));
			fieldDisable = WifiManager.class.getDeclaredField("WIFI_AP_STATE_FAILED");
			fieldDisable.setAccessible(true);
			apStateFailed.set(fieldDisable.getInt(null));
		} catch (NoSuchFieldException e) {
			FileShareLog.error("TctWifiManager.init Error3: "+e.getCause());
		} catch (IllegalAccessException e) {
			FileShareLog.error("TctWifiManager.init Error4: "+e.getCause());
		}
	}

	public WifiApManager(Context context) {
		// Bound to the main looper, so callbacks run on the main thread whichever thread sent the
		// message. For status 4 with reason 5, the list is left intact so the callbacks wait for a
		// later result.
		handler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message message) {
				Bundle data = message.getData();
				int status = data.getInt("status");
				switch (status) {
					case 0: //hotspot started, the configuration is attached.
						Parcelable parcel = data.getParcelable("configuration");
						if (callbacks.size() > 0) {
							for (HotspotCallback callback : callbacks) {
								callback.onConfigurationReady(parcel);
							}
							callbacks.clear();
						}
						break;
					case 4: //request failed.
						int reason = data.getInt("reason");
						if (reason == 5) { //hotspot already active or enabling.
							FileShareLog.error("TctWifiManager.handleMessage local hotspot has actived or enabling, waiting...");
						} else if (callbacks.size() > 0) {
							for (HotspotCallback callback : callbacks) {
								callback.onFailure();
							}
							callbacks.clear();
						}
						break;
					default:
						break;
				}
			}
		};
		this.context = context;
		wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
	}

	/**
	 * Synchronized so that concurrent first calls build a single instance; the context passed to
	 * any later call is ignored.
	 */
	public synchronized static WifiApManager getInstance(Context context) {
		if (instance == null) {
			instance = new WifiApManager(context);
		}
		return instance;
	}

	/* Get Ip address from WifiManager
	 * */
	public String getIpAddress() {
		DhcpInfo dhcpInfo = wifiManager.getDhcpInfo();
		String ip = intToIp(dhcpInfo.ipAddress);
		return ip;
	}

	/**
	 * 将十进制代表的IP地址转换为字符串型的ip地址
	 */
	public String intToIp(int i) {
		// Reads the lowest byte first: 0x0101A8C0 gives 192.168.1.1. Masking with 0xFF after each
		// shift keeps every octet in 0..255 even when the int is negative.
		return (i & 0xFF) + "." +
				((i >> 8) & 0xFF) + "." +
				((i >> 16) & 0xFF) + "." +
				((i >> 24) & 0xFF);
	}

	/* Call this method to open the Wifi, if failed system will jump to Wifi settings.
	 */
	public void openWifi(Context context) {
		FileShareLog.error("TctWifiManager.openWifi() isWifiEnable: " + wifiManager.isWifiEnabled());
		if (!wifiManager.isWifiEnabled()) {
			// setWifiEnabled returns false when the system refuses the change; the user is then
			// sent to the Wi-Fi settings screen through the caller's context.
			if (!wifiManager.setWifiEnabled(true)) {
				final Intent intent = new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS);
				context.startActivity(intent);
			}
		}
	}

	/**
	 * Get Hotspot status.
	 */
	public boolean isApOn() {
		// Stays false when the method was not found or the call failed, so an unknown state reads
		// as off.
		boolean result = false;
		try {
			if (null != isWifiApEnabledMethod) {
				isWifiApEnabledMethod.setAccessible(true);
				result = (Boolean) isWifiApEnabledMethod.invoke(wifiManager);
			}
		} catch (IllegalAccessException e) {
			FileShareLog.error("TctWifiManager.isApOn() Error1 "+e.getCause());
		} catch (InvocationTargetException e) {
			FileShareLog.error("TctWifiManager.isApOn() Error2 "+ e.getCause());
		}
		return result;
	}

	public void cancelLocalHotspot() {
		if (cancelLocalOnlyHotspotMethod != null) {
			try {
				cancelLocalOnlyHotspotMethod.invoke(wifiManager);
			} catch (IllegalAccessException e) {
				FileShareLog.error("TctWifiManager.cancelLocalOnlyHotspotRequest() Error1 "+e.getCause());
			} catch (InvocationTargetException e) {
				FileShareLog.error("TctWifiManager.cancelLocalOnlyHotspotRequest() Error2 "+ e.getCause());
			}
		}
	}

	/* Call this method to disable hotspot.
	 * */
	public void disableAp() {
		cancelLocalHotspot();
		// On R and later, while LOHService holds an active reservation, the service is started and
		// the isApOn check is skipped; otherwise an AP that is already off ends the call once the
		// local-only request has been cancelled.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && LOHService.hotspotActive && LOHService.reservation != null) {
			LOHService.start(context);
		} else if (!isApOn()) {
			FileShareLog.error("TctWifiManager.disableAp ap already disabled!");
			return;
		}
		FileShareLog.error("TctWifiManager.disableAp start!");
		// Below O the hidden setter turns the AP off directly; from O on the work goes to
		// LOHService.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
			try {
				if (setWifiApEnabledMethod != null) {
					setWifiApEnabledMethod.invoke(wifiManager, null, false);
				}
			} catch (IllegalAccessException e) {
				FileShareLog.error("TctWifiManager.disableAp failed to off wifi ap(below 8.0) Error1: "+e.getCause());
			} catch (InvocationTargetException e) {
				FileShareLog.error("TctWifiManager.disableAp failed to off wifi ap(below 8.0) Error2: "+e.getCause());
			}
		} else {
			LOHService.start(context);
		}
	}

	public void stopTethering() {
		if (!isApOn()) {
			return;
		}
		try {
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
				if (setWifiApEnabledMethod != null) {
					setWifiApEnabledMethod.invoke(wifiManager, null, false);
				}
			} else {
				ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
				Method stopTetheringMethod = ConnectivityManager.class.getMethod("stopTethering", int.class);
				stopTetheringMethod.setAccessible(true);
				stopTetheringMethod.invoke(connectivityManager, 0); // 0 - TETHERING_WIFI
			}
		} catch (IllegalAccessException e) {
			FileShareLog.error("TctWifiManager.stopTethering Error1: "+e.getCause());
		} catch (InvocationTargetException e) {
			FileShareLog.error("TctWifiManager.stopTethering Error2: "+e.getCause());
		} catch (NoSuchMethodException e) {
			FileShareLog.error("TctWifiManager.stopTethering Error3: "+e.getCause());
		}
	}

	/**
	 * Receives the outcome of a pending hotspot request: onConfigurationReady for status 0 with
	 * the attached configuration, onFailure for status 4 with any reason other than 5.
	 */
	public interface HotspotCallback {
		void onConfigurationReady(Parcelable hotspotConfiguration);

		void onFailure();
	}
}
