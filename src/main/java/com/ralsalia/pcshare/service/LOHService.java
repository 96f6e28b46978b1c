/*
 * Starts and closes a Wi-Fi local-only hotspot for a client that supplies a Messenger, and reports
 * the outcome back through it. Each start intent is queued to a HandlerThread, where
 * handleOperation reads the operation extra. Operation 0 makes the service foreground, stores the
 * reply Messenger and calls startHotspot; operation 1 closes the current reservation. WifiManager
 * callbacks and the close path turn results into Messages built by HotspotMessageBuilder, with
 * status 0 for a configuration, 2 for closed, 3 for stopped and 4 for failed. The reservation,
 * reply Messenger and active flag are static, so they outlive any single service instance.
 */
package com.ralsalia.pcshare.service;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.wifi.SoftApConfiguration;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.Parcelable;
import android.os.RemoteException;

import app.core.FileShareApplication;
import app.core.util.TransportNotifier;
import app.core.util.FileShareLog;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Local only hotspot service.
 */

@TargetApi(Build.VERSION_CODES.R)
public class LOHService extends Service {
  /**
   * Held from onStarted until closeReservation; the hotspot stays up while this reservation is
   * open.
   */
  public static WifiManager.LocalOnlyHotspotReservation reservation;

  public static Messenger replyMessenger;
  public static boolean hotspotActive = false;
  public volatile Looper looper;
  public volatile HotspotHandler handler;

  public TransportNotifier notificationHelper;
  public WifiManager wifiManager;
  public boolean isForeground = false;

  /**
   * Reflection handle to WifiManager's getWifiApState method. It stays null if the lookup fails,
   * and startHotspot then skips the state check.
   */
  public static Method wifiApStateMethod;
  /**
   * Fallback values used when the matching WifiManager constants cannot be read by reflection.
   */
  public static int wifiApStateEnabling = 12;
  public static int wifiApStateEnabled = 13;

  static {
    // One try block covers every lookup, so the first missing method or field skips all the
    // lookups after it and leaves the remaining fallbacks in place.
    try{
      wifiApStateMethod = WifiManager.class.getDeclaredMethod("getWifiApState");

      Field field = WifiManager.class.getDeclaredField("WIFI_AP_STATE_DISABLING");
      field.setAccessible(true);
      field.getInt(null);

      field = WifiManager.class.getDeclaredField("WIFI_AP_STATE_DISABLED");
      field.setAccessible(true);
      field.getInt(null);

      field = WifiManager.class.getDeclaredField("WIFI_AP_STATE_ENABLING");
      field.setAccessible(true);
      wifiApStateEnabling = field.getInt(null);

      field = WifiManager.class.getDeclaredField("WIFI_AP_STATE_ENABLED");
      field.setAccessible(true);
      wifiApStateEnabled = field.getInt(null);

      field = WifiManager.class.getDeclaredField("WIFI_AP_STATE_FAILED");
      field.setAccessible(true);
      field.getInt(null);

    } catch (NoSuchMethodException e) {
      FileShareLog.error("LOHService.init Error1: "+e.getCause());
    } catch (IllegalAccessException e) {
      FileShareLog.error("LOHService.init Error2: "+e.getCause());
    } catch (NoSuchFieldException e) {
      FileShareLog.error("LOHService.init Error3: "+e.getCause());
    }
  }

  public static void start(Context context) {
    Intent intent = new Intent(context, LOHService.class);
    intent.putExtra("operation", 1);
    context.startService(intent);
  }

  public static void onHotspotStopped(LOHService service) {
    service.sendStopped();
  }

  public static void onHotspotFailed(LOHService service, int reason) {
    service.sendFailure(reason);
  }

  public static void onHotspotStarted(LOHService service, Parcelable configuration) {
    service.sendConfiguration(configuration);
  }

  public static void stop(Context context){
    Intent intent = new Intent(context, LOHService.class);
    context.stopService(intent);
  }

  public final void startHotspot() {
    // -1 matches neither enabled state, so without reflection the start goes ahead.
    int wifiApState = -1;
    if(wifiApStateMethod!=null){
      try {
        wifiApState = (int) wifiApStateMethod.invoke(wifiManager);
        FileShareLog.info("LOHService.startHotspot wifiApState: " + wifiApState);
      } catch (IllegalAccessException e) {
        FileShareLog.error("TctWifiManager.getWifiApState() Error1 " + e.getCause());
      } catch (InvocationTargetException e) {
        FileShareLog.error("TctWifiManager.getWifiApState() Error2 " + e.getCause());
      }
    }
    // If the access point is already enabled or enabling, this returns without sending any reply
    // message.
    if(wifiApState==wifiApStateEnabled || wifiApState==wifiApStateEnabling){
      FileShareLog.info("LOHService startLOHS: wifiApstate: " + wifiApState);
      return;
    }

    try {
      // startLocalOnlyHotspot needs fine location permission; without it the method returns
      // silently and no reply is sent.
      if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
          != PackageManager.PERMISSION_GRANTED) {
        return;
      }
      // Passing null as the Handler makes WifiManager run these callbacks on the main thread
      // rather than on the service's HandlerThread.
      wifiManager.startLocalOnlyHotspot(new WifiManager.LocalOnlyHotspotCallback() {
        @Override
        public void onFailed(int reason) {
          FileShareLog.info("LOHService.startHotspot onFailed with reason: " + reason);
          LOHService.onHotspotFailed(LOHService.this, reason);
        }

        @Override
        public void onStarted(WifiManager.LocalOnlyHotspotReservation res) {
          // Stored statically so closeReservation can find it on a later intent, even from another
          // service instance.
          reservation = res;
          hotspotActive = true;
          WifiConfiguration configuration = res.getWifiConfiguration();
          // The class targets R, but this runtime check still picks WifiConfiguration on older
          // releases.
          if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            SoftApConfiguration softApConfiguration = res.getSoftApConfiguration();
            FileShareLog.info("LOHService.startHotspot  onStarted, ssid: "
                + softApConfiguration.getSsid());
            LOHService.onHotspotStarted(LOHService.this, softApConfiguration);
          } else {
            FileShareLog.info("LOHService.startHotspot  onStarted, ssid: "
                + configuration.SSID);
            LOHService.onHotspotStarted(LOHService.this, configuration);
          }
        }

        @Override
        public void onStopped() {
          FileShareLog.info("LOHService.startHotspot onStoped!");
          LOHService.onHotspotStopped(LOHService.this);
        }
      }, null);
    } catch (Exception ex) {
      // Any exception from the start call is reported as failure reason 5, alongside the reasons
      // WifiManager passes to onFailed.
      sendFailure(5);
      FileShareLog.error("LOHService.startHotspot Error: "+ex.getCause());
    }
  }

  public final void sendFailure(int reason) {
    HotspotMessageBuilder builder = new HotspotMessageBuilder();
    // Produces a Message with status 4 and the given reason; the configuration stays null.
    Message msg = HotspotMessageBuilder.build2(
        HotspotMessageBuilder.withReason(HotspotMessageBuilder
            .withStatus(builder, 4),reason));
    sendReply(msg);
  }

  public final void sendReply(Message msg) {
    try {
      // Uses the Messenger stored by the most recent operation 0. A RemoteException, such as when
      // the receiving process is gone, is logged and the reply is dropped.
      replyMessenger.send(msg);
    } catch (RemoteException remoteException) {
      FileShareLog.error("LOHService send msg failed! "+remoteException.getMessage());
    }
  }

  public final void sendConfiguration(Parcelable configuration) {
    HotspotMessageBuilder builder = new HotspotMessageBuilder();
    Message msg = HotspotMessageBuilder.build2(
        HotspotMessageBuilder.withConfiguration(HotspotMessageBuilder
            .withStatus(builder, 0),configuration));
    sendReply(msg);
  }

  public final void sendStopped() {
    HotspotMessageBuilder builder = new HotspotMessageBuilder();
    Message msg = HotspotMessageBuilder.build2(
        HotspotMessageBuilder.withStatus(builder, 3));
    sendReply(msg);
  }

  public final void sendClosed() {
    HotspotMessageBuilder builder = new HotspotMessageBuilder();
    Message msg = HotspotMessageBuilder.build2(
        HotspotMessageBuilder.withStatus(builder, 2));
    sendReply(msg);
  }

  public final class HotspotHandler extends Handler {
    public HotspotHandler(Looper looper) {
      super(looper);
    }

    @Override
    public void handleMessage(Message msg) {
      // onStartCommand puts the start intent in obj, so each message carries one command; the
      // commands are handled one at a time in arrival order.
      Intent intent = (Intent) msg.obj;
      handleOperation(intent);
    }

  }

  public void handleOperation(Intent intent) {
    // A missing extra defaults to 2, which matches neither branch and does nothing.
    int operation = intent.getIntExtra("operation", 2);
    FileShareLog.info("LOHSService EXTRA OPERATION = " + operation+" |isForeground: "+isForeground);

    if (operation == 0) {
      // isForeground keeps repeated start requests from posting the foreground notification again.
      if(!isForeground){
        notificationHelper= new TransportNotifier(this);
        Notification notification = notificationHelper.getBuilder(1003).build();

        notification.flags = notification.flags | Notification.FLAG_NO_CLEAR;
        startForeground(1003, notification);
        isForeground = true;
      }

      // Replaces any earlier Messenger, so replies go only to the sender of the latest operation
      // 0.
      LOHService.replyMessenger = intent.getParcelableExtra("messenger");
      startHotspot();
    }else if (operation == 1) {
      closeReservation();
    }
  }

  public final void closeReservation() {
    // A second close finds the reservation null and only logs, so the closed reply is sent once
    // per reservation.
    if(reservation!=null){
      reservation.close();
      reservation = null;
      hotspotActive = false;
      FileShareLog.error("LOHService hotspot had been closed by reservation!");
      sendClosed();
    }else{
      FileShareLog.error("LOHService close hotspot reservation is null!");
    }
  }

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    FileShareApplication.getInstance().unregisterNotificationReceiver();
    if(wifiManager == null){
      FileShareLog.error("LOHService.onCreate wifiManager is null!");
      // With no WifiManager there is nothing to start; closeReservation releases any reservation a
      // previous instance left in the static field.
      closeReservation();
    }
    HandlerThread handlerThread = new HandlerThread("LOHService-Thread");
    handlerThread.start();

    looper = handlerThread.getLooper();
    // The handler exists before any onStartCommand runs, because the system calls onCreate first.
    handler = new HotspotHandler(looper);
  }

  @Override
  public void onDestroy() {
    super.onDestroy();

    stopForeground(true);
    isForeground = false;

    if(notificationHelper != null){
      notificationHelper.cancel(1003);
    }

    // Quitting the looper ends the HandlerThread and discards any commands not yet handled.
    looper.quit();
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    Message message = handler.obtainMessage();
    message.arg1 = startId;
    message.obj = intent;
    handler.sendMessage(message);
    // START_NOT_STICKY means that if the process is killed, the system does not restart the
    // service until another start request arrives.
    return START_NOT_STICKY;
  }

  @Override
  public void onTaskRemoved(Intent rootIntent) {
    FileShareLog.info("LOHService.onTaskRemoved!");
    // A notifier is created when none exists, so notification 1003 is cancelled even if no
    // operation 0 ran in this instance.
    if(notificationHelper == null){
      notificationHelper= new TransportNotifier(getApplicationContext());
    }
    notificationHelper.cancel(1003);
  }

  // Builds the reply message with status, configuration and reason
  public static class HotspotMessageBuilder {
    /**
     * Values used when a setter is not called: status -1, no configuration and reason 0.
     */
    public int status = -1;
    public Parcelable configuration = null;
    public int reason = 0;

    public HotspotMessageBuilder() {}

    public static Message build2(HotspotMessageBuilder builder) {
      return builder.build();
    }

    public static HotspotMessageBuilder withStatus(HotspotMessageBuilder builder, int status) {
      builder.setStatus(status);
      return builder;
    }

    public static HotspotMessageBuilder withConfiguration(HotspotMessageBuilder builder, Parcelable configuration) {
      builder.setConfiguration(configuration);
      return builder;
    }

    public static HotspotMessageBuilder withReason(HotspotMessageBuilder builder, int reason) {
      builder.setReason(reason);
      return builder;
    }

    public final Message build() {
      Bundle bundle = new Bundle();
      // All three keys are always written, so a reader of the Bundle sees these defaults for any
      // field that was not set.
      bundle.putInt("status", status);
      bundle.putParcelable("configuration", configuration);
      bundle.putInt("reason", reason);
      Message message = new Message();
      message.setData(bundle);
      return message;
    }

    public final HotspotMessageBuilder setStatus(int status) {
      this.status = status;
      return this;
    }

    public final HotspotMessageBuilder setConfiguration(Parcelable configuration) {
      this.configuration = configuration;
      return this;
    }

    public final HotspotMessageBuilder setReason(int reason) {
      this.reason = reason;
      return this;
    }
  }
}
