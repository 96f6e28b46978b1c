/*
 * Runs the app's transfer servers inside a foreground service: an AndServer HTTP server on port
 * 8080 and a NettyServer on port 8081. Both are created and started in onCreate and shut down in
 * onDestroy. Callers control the service through the static start and stop helpers. On Android O
 * and later it is started as a foreground service, so startForeground must be called soon after;
 * onCreate and every onStartCommand do that through showForegroundNotification. The HTTP server's
 * listener ties its lifecycle to DataCenterManager, registering observers when it starts or fails
 * and unregistering them when it stops.
 */
package com.ralsalia.pcshare;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;

import app.core.transfer.DataCenterManager;
import app.core.transfer.NettyServer;
import app.core.util.NetworkUtil;
import app.core.util.TransportNotifier;
import app.core.util.FileShareLog;

import java.util.concurrent.TimeUnit;
import com.yanzhenjie.andserver.AndServer;
import com.yanzhenjie.andserver.Server;

public class WebTransportService extends Service {
    public TransportNotifier notificationHelper;
    /**
     * Set only on the Android O path of start, and read by stop to measure how long ago the
     * service was launched. It is static so the value carries between the two static calls.
     */
    public static long startTime;

    public Server httpServer;
    public NettyServer fileServer;
    public final IBinder binder = new LocalBinder();

    public class LocalBinder extends Binder {

    }

    public static void start(Context context) {
        Intent i = new Intent(context, WebTransportService.class);
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O){
            FileShareLog.error("WebTransportService.startForeground");
            startTime = System.currentTimeMillis();
            context.startForegroundService(i);
        }else{
            context.startService(i);
        }
    }

    public static void stop(Context context) {
        long timeInterval = System.currentTimeMillis() - startTime;
        boolean isRunning = ActivityManager.isUserAMonkey();
        FileShareLog.error("WebTransportService.stopService time = " + timeInterval+", isMonkeyRunning = "+ isRunning);
        // The stop is skipped only while a monkey test is running and less than 300 ms have passed
        // since start. For example, under monkey a stop 120 ms after start is ignored, while a
        // stop at 300 ms, or any stop with no monkey running, goes through.
        if(!isRunning || timeInterval >= 300){
            Intent intent = new Intent(context, WebTransportService.class);
            context.stopService(intent);
        }
    }

    //start foreground
    public void showForegroundNotification() {
        // A new notifier is built on every call, so each onStartCommand replaces the instance that
        // onDestroy later uses to cancel notification 1005.
        notificationHelper = new TransportNotifier(this);
        Notification notification = notificationHelper.getBuilder(1005).build();
        // FLAG_NO_CLEAR keeps the user from swiping the notification away while the servers run.
        notification.flags = notification.flags | Notification.FLAG_NO_CLEAR;
        startForeground(1005, notification);
        FileShareLog.error("WebTransportService.setForeground");
    }

    public final void createServers() {
        Server.Builder builder = AndServer.serverBuilder(this);
        // Binds to the address NetworkUtil.getLocalAddress() returns at this moment. A later
        // address change takes effect only if createServers runs again.
        builder.inetAddress(NetworkUtil.getLocalAddress());
        builder.port(8080);
        builder.timeout(15, TimeUnit.SECONDS);
        // Observers are registered from both onStarted() and onException(), so registration happens either
        // way. onStopped() unregisters them and drops the changed URIs collected so far.
        builder.listener( new Server.ServerListener() {
            @Override
            public void onStarted() {
                DataCenterManager.getInstance().registerObservers(WebTransportService.this);
            }

            @Override
            public void onException(Exception ex) {
                DataCenterManager.getInstance().registerObservers(WebTransportService.this);
            }

            @Override
            public void onStopped() {
                DataCenterManager.getInstance().unregisterObservers(WebTransportService.this);
                DataCenterManager.getInstance().clearChangedUris();
            }
        });
        // Building does not open any socket; startServers starts both servers afterwards.
        httpServer = builder.build();
        fileServer = new NettyServer(8081);
    }

    public final void startServers(){
        // Each start has its own try block, so an exception from the HTTP server does not skip
        // starting the file server.
        try{
            // The isRunning and isStarted checks let startServers be called again without
            // restarting a server that is already up.
            if(httpServer != null && !httpServer.isRunning()) {
                httpServer.startup();
            }
        }catch(Exception ex){
            FileShareLog.error("WebTransportService.startServer Error: " + ex);
        }
        try{
            if(fileServer != null && !fileServer.isStarted()) {
                fileServer.start();
            }
        }catch(Exception ex){
            FileShareLog.error("WebTransportService.startServer Error: " + ex);
        }
    }

    public final void stopServers(){
        if(fileServer!=null){
            fileServer.stop();
        }
        if(httpServer!=null){
            httpServer.shutdown();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        FileShareLog.error("WebTransportService.onCreate");
        showForegroundNotification();
        createServers();
        startServers();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        FileShareLog.error("WebTransportService.onDestroy");
        stopServers();
        // With both references cleared, a later startServers call skips them instead of touching
        // the stopped instances.
        httpServer = null;
        fileServer = null;
        stopForeground(true);
        notificationHelper.cancel(1005);
    }

    @Override
    public void unbindService(ServiceConnection conn) {
        super.unbindService(conn);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        showForegroundNotification();
        return super.onStartCommand(intent, flags, startId);
    }
}
