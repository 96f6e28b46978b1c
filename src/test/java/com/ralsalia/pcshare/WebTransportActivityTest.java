/*
 * Robolectric tests of the PC share screen, driven through its views, dialogs, popup and started
 * intents. Each test gets the emulated device from setUp, may change it (the open Wi-Fi case) and
 * then calls launch, which fills the shared activity and controller fields. The pairing and
 * notification tests also start the real WebTransportService with the helpers of
 * WebTransportServiceTest and stop it in a finally block, so its ports are free for the next test.
 */
package com.ralsalia.pcshare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import app.core.FileShareApplication;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import com.ralsalia.pcshare.service.NotificationService;

import dev.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.net.HttpURLConnection;
import java.net.http.WebSocket;
import java.time.Duration;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** The phone's PC Share screen. */
@RunWith(RobolectricTestRunner.class)
public class WebTransportActivityTest {
    private Application app;
    private ActivityController<WebTransportActivity> controller;
    private WebTransportActivity activity;

    @Before
    public void setUp() {
        // Device state must be in place before launch, because launch is when the screen first
        // reads it.
        Host.setUp();
        app = RuntimeEnvironment.getApplication();
    }

    private void launch() {
        controller = Robolectric.buildActivity(WebTransportActivity.class).setup();
        activity = controller.get();
        // Advances the main looper's clock by 600 ms and runs every task due within it, including
        // posted delayed work; the checks read the state afterwards.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
    }

    @Test
    public void wifiConnectedStartsTheServiceAndShowsTheAddress() {
        launch();
        TextView site = activity.findViewById(R.id.tv_web_site);
        assertEquals("http://127.0.0.1:8080", site.getText().toString());
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(WebTransportService.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void openWifiAsksBeforeStarting() {
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        WifiConfiguration open = new WifiConfiguration();
        // A network that allows key management NONE has no password; making it the connection's
        // network id puts the phone on open Wi-Fi before launch.
        open.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        shadowOf(wifi.getConnectionInfo()).setNetworkId(wifi.addNetwork(open));
        launch();

        // Nothing is started until the user answers the unsafeWifi dialog.
        assertNull(shadowOf(app).getNextStartedService());
        DialogFragment ask = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("unsafeWifi");
        ask.getDialog().findViewById(R.id.pcshare_dialog_action_end).performClick();
        assertEquals(WebTransportService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void disconnectAsksThenStopsTheService() {
        launch();
        activity.findViewById(R.id.btn_disconnect).performClick();
        // Dialog fragments are shown through a fragment transaction that runs on the main looper,
        // so it must be idled before the lookup by tag.
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("disconnection");
        assertNotNull(dialog);
        dialog.getDialog().findViewById(R.id.pcshare_dialog_action_end).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        // The stopped-service record is read only after the activity has been driven through
        // pause, stop and destroy, not right after the click.
        controller.pause().stop().destroy();
        Intent stopped = shadowOf(app).getNextStoppedService();
        assertEquals(WebTransportService.class.getName(), stopped.getComponent().getClassName());
    }

    @Test
    public void connectOnThePhonePairsThePcAndItsUploadShowsInTheList() throws Exception {
        launch();
        // The activity is already running, so the service's pairing request reaches this screen.
        ServiceController<WebTransportService> service = WebTransportServiceTest.startService();
        try {
            BlockingQueue<String> frames = new LinkedBlockingQueue<>();
            WebSocket socket = WebTransportServiceTest.openSocket(frames);
            socket.sendText("setup", true).get(10, TimeUnit.SECONDS);
            // The reply to setup carries the code the PC shows; the phone's dialog must show the
            // same text.
            String code = JSON.parseObject(frames.poll(10, TimeUnit.SECONDS)).getString("pairCode");
            // Idling the main looper lets the pairing request show the requestConnection dialog.
            shadowOf(Looper.getMainLooper()).idle();
            DialogFragment request = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("requestConnection");
            TextView shown = request.getDialog().findViewById(R.id.dialog_center_message);
            assertEquals(code, shown.getText().toString());
            request.getDialog().findViewById(R.id.pcshare_dialog_action_end).performClick();
            // Confirming on the phone sends a second frame with confirmState 1 and the channel
            // used to log in.
            JSONObject confirmed = JSON.parseObject(frames.poll(10, TimeUnit.SECONDS));
            assertEquals(1, confirmed.getIntValue("confirmState"));

            HttpURLConnection login = WebTransportServiceTest.open("/login?channel=" + confirmed.getString("channel"));
            // Keeps only the name=value part before the first semicolon, dropping attributes such
            // as Path, so it can be sent back as a Cookie header.
            String cookie = login.getHeaderField("Set-Cookie").split(";")[0];
            assertEquals(200, WebTransportServiceTest.upload(cookie, "report.txt", "from the pc").getResponseCode());
            // Runs queued main-looper work so the upload shows in the received-files list.
            shadowOf(Looper.getMainLooper()).idle();
            socket.abort();

            RecyclerView list = activity.findViewById(R.id.rv_receive_file);
            // MeasureSpec 0 is UNSPECIFIED with size 0; measuring and laying out to 1000 by 1000
            // makes the RecyclerView create its row views, so getChildAt(0) is the first row.
            list.measure(0, 0);
            list.layout(0, 0, 1000, 1000);
            View row = list.getChildAt(0);
            assertEquals("report.txt", ((TextView) row.findViewById(R.id.recorder_file_name)).getText().toString());
            // a viewer app is installed on the device
            ComponentName viewer = new ComponentName("org.example.viewer", "org.example.viewer.ViewActivity");
            // A filter for ACTION_VIEW in the DEFAULT category with any MIME type lets the package
            // manager resolve the open-file intent to this activity.
            IntentFilter views = new IntentFilter(Intent.ACTION_VIEW);
            views.addCategory(Intent.CATEGORY_DEFAULT);
            views.addDataType("*/*");
            shadowOf(app.getPackageManager()).addActivityIfNotPresent(viewer);
            shadowOf(app.getPackageManager()).addIntentFilterForActivity(viewer, views);
            row.performClick();
            Intent open = shadowOf(app).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, open.getAction());
            assertTrue(open.getData().toString().endsWith("report.txt"));
        } finally {
            WebTransportServiceTest.stopService(service);
        }
    }

    @Test
    public void notificationTapBringsTheScreenBack() throws Exception {
        FileShareApplication.getInstance().init(app); // as the Application's onCreate does
        launch();
        ServiceController<WebTransportService> service = WebTransportServiceTest.startService();
        try {
            NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
            // The notification with id 1005 is read from the notification manager; its content
            // intent is the one a tap would send.
            PendingIntent tap = shadowOf(notifications).getNotification(1005).contentIntent;
            Intent sent = shadowOf(tap).getSavedIntent();
            // The PendingIntent is not sent; its saved intent is handed to NotificationService,
            // whose handleIntent does the work on the test thread.
            Robolectric.buildIntentService(NotificationService.class, sent).handleIntent();
            shadowOf(Looper.getMainLooper()).idle();
            Intent back = shadowOf(activity).getNextStartedActivity();
            assertEquals(WebTransportActivity.class.getName(), back.getComponent().getClassName());
            // FLAG_ACTIVITY_CLEAR_TOP brings back the running screen and closes anything above it
            // instead of stacking a second copy.
            assertTrue((back.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        } finally {
            WebTransportServiceTest.stopService(service);
        }
    }

    @Test
    public void settingsEntryOpensTheSettingsScreenWhoseBackClosesIt() {
        launch();
        activity.findViewById(R.id.pcshare_toolbar_action).performClick();
        // Idling lets the toolbar action's popup appear, so it is the latest popup window.
        shadowOf(Looper.getMainLooper()).idle();
        android.widget.PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        popup.getContentView().findViewById(R.id.setting_menu).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(SettingActivity.class.getName(), next.getComponent().getClassName());

        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class, next).setup().get();
        java.util.ArrayList<android.view.View> back = new java.util.ArrayList<>();
        // The back control is found by its content description, which must equal the back string.
        settings.getWindow().getDecorView().findViewsWithText(back, settings.getString(R.string.back),
                android.view.View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        back.get(0).performClick();
        assertTrue(settings.isFinishing());
    }
}
