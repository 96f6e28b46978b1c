/*
 * Both tests start LOHService with operation 0 and a reply Messenger in its intent, then run the
 * service's own looper so the request is handled. One checks that the notification with id 1003
 * cannot be cleared while the service runs and is gone after destroy. The other routes replies
 * through WifiApManager's handler and checks that only the failure callback hears a failed start.
 */
package com.ralsalia.pcshare.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Messenger;
import android.os.Parcelable;

import app.core.wifi.WifiApManager;

import dev.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.List;

/** The local-only hotspot service, as a caller asks it for a hotspot with a reply messenger. */
@RunWith(RobolectricTestRunner.class)
public class LOHServiceTest {

    @Test
    public void hotspotRequestHoldsTheForegroundNotificationUntilTheServiceStops() {
        Host.setUp();
        Application app = RuntimeEnvironment.getApplication();
        // Fine location is granted here before the request; the second test does not grant it.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Intent request = new Intent(app, LOHService.class).putExtra("operation", 0)
                .putExtra("messenger", new Messenger(new Handler(Looper.getMainLooper())));
        // startCommand passes flags 0 and start id 1 after onCreate.
        ServiceController<LOHService> service = Robolectric.buildService(LOHService.class, request).create().startCommand(0, 1);
        shadowOf(service.get().looper).idle();
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        Notification shown = shadowOf(notifications).getNotification(1003);
        // FLAG_NO_CLEAR means the user cannot swipe the notification away.
        assertTrue((shown.flags & Notification.FLAG_NO_CLEAR) != 0);

        service.destroy();
        assertNull(shadowOf(notifications).getNotification(1003));
    }

    @Test
    public void hotspotRepliesReachTheCallbacksOfTheWifiManager() {
        Host.setUp();
        Application app = RuntimeEnvironment.getApplication();
        WifiApManager wifi = WifiApManager.getInstance(app);
        // Callback names are collected in order, so the list shows both which callbacks ran and
        // how often.
        List<String> heard = new ArrayList<>();
        wifi.callbacks.add(new WifiApManager.HotspotCallback() {
            @Override
            public void onConfigurationReady(Parcelable hotspotConfiguration) {
                heard.add("ready");
            }

            @Override
            public void onFailure() {
                heard.add("failed");
            }
        });
        Intent request = new Intent(app, LOHService.class).putExtra("operation", 0)
                .putExtra("messenger", new Messenger(wifi.handler));
        ServiceController<LOHService> service = Robolectric.buildService(LOHService.class, request).create().startCommand(0, 1);
        shadowOf(service.get().looper).idle();
        LOHService.onHotspotFailed(service.get(), 1); // the system's LocalOnlyHotspotCallback.onFailed
        // The test expects the reply to be handled once the main looper runs.
        shadowOf(Looper.getMainLooper()).idle();
        // Only "failed": no configuration reply arrived before the failure.
        assertEquals(List.of("failed"), heard);
        service.destroy();
    }
}
