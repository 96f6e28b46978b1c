/*
 * Checks the analytics pipeline against a local Collector server. Events from the reporter, the
 * hub manager, crashes and activity lifecycle land as rows in the mobile_event table of
 * tctdatahub.db, consent switches drop events, a device id is fetched, persisted and served
 * through a content provider, and batches are uploaded, retried, dropped or trimmed as the served
 * config sets. setUp points the datahub.server system property at the Collector and clears the
 * SDK's static singletons with reset, which tearDown repeats. Tests read state straight from the
 * database with rows and wait with await, which runs the main looper and can advance the emulated
 * clock.
 */
package app.datahub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.provider.Settings;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import app.calbetix.scheduler.DataHubManagerChooser;
import app.calbetix.service.ServiceLocator;
import app.datahub.sdk.store.TeyeIdStore;
import app.datahub.upload.ConfigSettings;
import app.datahub.upload.UploadConfig;
import app.datahub2.CrashHandler;
import app.event.dao.MobileEventManager;
import app.event.dao.ProviderEventDao;
import app.event.model.MobileEvent;
import app.filemanager.util.DataHubReporter;
import collector.Collector;
import com.obdarel.filemanager.ui.HomeActivity;
import com.tcl.tct.filemanager.R;
import dev.Host;
import tct.datahub.support.ConfigStore;
import tct.gpdatahub.sdk.TctDataHubEventType;
import tct.gpdatahub.sdk.gpupload.DataHubLocalManagerService;
import tct.gpdatahub.sdk.gpupload.provider.DataProvider;
import tct.gpdatahub.sdk.internal.UploadSdkManager;

@RunWith(RobolectricTestRunner.class)
public class DataHubTest {
    /**
     * Application context shared by all SDK calls and database reads in the test.
     */
    Application application;
    /**
     * The collector currently serving; useCollector replaces it, so tearDown stops whichever one
     * is current.
     */
    Collector collector;

    @Before
    public void setUp() throws Exception {
        Host.setUp();
        application = RuntimeEnvironment.getApplication();
        collector = new Collector(0, Collector.CONFIG);
        // The SDK reads the server address from this system property, so it is set before any SDK
        // object is created.
        System.setProperty("datahub.server", collector.url());
        // Statics from an earlier test in the same process are cleared before this test starts the
        // SDK.
        reset();
    }

    @After
    public void tearDown() {
        // reset quits the SDK's looper threads before the collector is stopped.
        reset();
        collector.stop();
    }

    @Test
    public void reporterAndTrackCallsReachMobileEvent() {
        collector.stop(); // nothing is uploaded while the rows are read
        // The reporter call records one event under the id FM_Enter_Home.
        DataHubReporter.getInstance(application).recordFrequency(1, "FM_Enter_Home");
        DataHubManager hub = DataHubManager.getInstance(application);
        hub.trackEventWithParams(TctDataHubEventType.TYPE_RECORD_BY_TIME, "FM_Sort",
                Collections.<String, Object>singletonMap("sort", "name"));
        hub.setProperty("last_path", "/sdcard/Download");

        // Three rows are expected, one for each of the three calls above, including the property.
        await(() -> rows("select eventId from mobile_event").size() == 3);
        // The reporter's event is stored with the event type TYPE_RECORD_BY_TIME.
        assertEquals(List.of("FM_Enter_Home", "TYPE_RECORD_BY_TIME"),
                rows("select eventId, eventType from mobile_event where eventId='FM_Enter_Home'").get(0));
        // The parameter map is stored as a JSON string in paraMap.
        assertEquals("{\"sort\":\"name\"}", rows("select paraMap from mobile_event where eventId='FM_Sort'").get(0).get(0));
        // A property is stored as a name and a value in the errorType and errorMessage columns.
        assertEquals(List.of("last_path", "/sdcard/Download"),
                rows("select errorType, errorMessage from mobile_event where errorType is not null").get(0));
    }

    @Test
    public void trackingStopsWhileTheUserOrTheAppRefuses() {
        collector.stop(); // nothing is uploaded while the rows are read
        DataHubManager hub = DataHubManager.getInstance(application);
        // A value of 0 for this global setting is the user's refusal, so FM_Sort must not be
        // stored.
        Settings.Global.putInt(application.getContentResolver(), "gdpr_user_action", 0);
        hub.trackEvent(TctDataHubEventType.TYPE_RECORD_BY_TIME, "FM_Sort");
        Settings.Global.putInt(application.getContentResolver(), "gdpr_user_action", 1);
        SharedPreferences appSwitch = application.getSharedPreferences("appTrackConfig", Context.MODE_PRIVATE);
        // Turning off the app's own switch in its preferences drops FM_Back_Root, even though the
        // user has agreed.
        appSwitch.edit().putBoolean("isTrackEnableFromApp", false).commit();
        hub.trackEvent(TctDataHubEventType.TYPE_RECORD_BY_TIME, "FM_Back_Root");
        appSwitch.edit().putBoolean("isTrackEnableFromApp", true).commit();
        hub.trackEvent(TctDataHubEventType.TYPE_RECORD_BY_TIME, "FM_Copy_Paste");

        await(() -> !rows("select eventId from mobile_event").isEmpty());
        // Only the event sent while both switches allow tracking is in the table.
        assertEquals(List.of(List.of("FM_Copy_Paste")), rows("select eventId from mobile_event"));
    }

    @Test
    public void crashIsRecordedThenHandedOn() {
        collector.stop(); // nothing is uploaded while the rows are read
        List<Throwable> handedOn = new ArrayList<>();
        // The recording handler is installed before the manager starts, so the manager's crash
        // handler wraps it.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> handedOn.add(e));
        DataHubManager.getInstance(application);

        // The current default handler is called directly, which records the crash and then passes
        // it on without ending the test thread.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(),
                new IllegalStateException("disk gone"));

        await(() -> !rows("select errorMessage from mobile_event where errorType='java.lang.IllegalStateException'").isEmpty());
        // The stored message starts with the exception's text, followed by " at " and its stack.
        assertTrue(rows("select errorMessage from mobile_event").get(0).get(0).startsWith("java.lang.IllegalStateException: disk gone at "));
        // The original handler receives the crash exactly once.
        assertEquals(1, handedOn.size());
    }

    @Test
    public void lifecycleRecordsOpenActivityTimeAndClose() {
        collector.stop(); // nothing is uploaded while the rows are read
        DataHubManager.getInstance(application);
        // A plain activity is created, shown, paused and stopped, which gives an open, a session
        // and a close.
        Robolectric.buildActivity(Activity.class).setup().pause().stop();

        // the time per activity is kept in activity_session until a flush moves it into mobile_event
        String sessions = "select activityName from activity_session union all"
                + " select activityName from mobile_event where activityName is not null";
        // The session row may be in either table depending on whether a flush has run, so the
        // union query accepts both.
        await(() -> rows("select eventId from mobile_event where eventId is not null").size() == 2 && !rows(sessions).isEmpty());
        // Ordering by _id shows the open event was stored before the close event.
        assertEquals(List.of(List.of("COMMON_APP_OPEN"), List.of("COMMON_APP_CLOSE")),
                rows("select eventId from mobile_event where eventId is not null order by _id"));
        assertTrue(rows(sessions).contains(List.of("android.app.Activity")));
    }

    @Test
    public void deviceIdIsFetchedPersistedAndServed() throws Exception {
        // The collector keeps running here, because the id is fetched from it.
        DataHubManager.getInstance(application);

        await(() -> !TeyeIdStore.getInstance(application).getTeyeId().isEmpty());
        String id = TeyeIdStore.getInstance(application).getTeyeId();
        // The id is also written as an attribute in datahub.xml in the files directory.
        await(() -> read(new File(application.getFilesDir(), "datahub.xml")).contains("teye_id=\"" + id + "\""));
        // The provider's content URI is the package name followed by ".DataProvider/teye_id".
        Cursor cursor = application.getContentResolver().query(Uri.parse("content://" + application.getPackageName() + ".DataProvider/teye_id"), null, null, null, null);
        cursor.moveToFirst();
        assertEquals(id, cursor.getString(cursor.getColumnIndex("teyeId")));
        cursor.close();
        // another app declaring the same meta-data finds it through its own lookup
        assertEquals(id, DataProvider.queryTeyeId(application));
    }

    @Test
    public void reconnectingRequestsTheMissingIdAndConfig() {
        ConnectivityManager connectivity = (ConnectivityManager) application.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the service boots without reaching the server.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        DataHubManager.getInstance(application);
        await(() -> DataHubLocalManagerService.instance.uploadManager.bootCompleted);
        // Boot completed without the config and the id, so the manager is not ready.
        assertFalse(uploadManagerReady());

        Host.setUp();
        // The connectivity broadcast makes the service request what it lacks, until both flags are
        // set.
        application.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        await(() -> uploadManagerReady());
    }

    @Test
    public void batchIsZippedPostedAndDeleted() {
        DataHubManager hub = DataHubManager.getInstance(application);
        await(() -> uploadManagerReady());
        // the home screen records FM_Enter_App, its search button FM_Global_Search
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // Clicking the search view records FM_Global_Search.
        home.findViewById(R.id.main_search_view).performClick();

        await(() -> rows("select eventId from mobile_event where eventId='FM_Global_Search'").size() == 1);
        // A step of 5 moves the emulated clock forward 5 s per round, which lets a timed upload
        // reach the collector.
        await(5, () -> !collector.batches.isEmpty());
        // The batch JSON carries the events under eventList and the device id in baseInfo.
        JSONArray sent = collector.batches.get(0).optJSONArray("eventList");
        List<String> sentIds = new ArrayList<>();
        for (int i = 0; i < sent.length(); i++) {
            sentIds.add(sent.optJSONObject(i).optString("eventId"));
        }
        assertTrue(sentIds.contains("FM_Enter_App"));
        JSONObject baseInfo = collector.batches.get(0).optJSONObject("baseInfo");
        assertEquals(TeyeIdStore.getInstance(application).getTeyeId(), baseInfo.optString("teyeId"));
        // Once uploaded, the sent rows are deleted from the local table.
        await(() -> rows("select eventId from mobile_event where eventId='FM_Enter_App'").isEmpty());
    }

    @Test
    public void failedBatchIsCountedThenDropped() throws Exception {
        // Only the named keys change; max_failed_times 2 allows two failed attempts.
        useCollector("\"max_mobile_events_un_upload\":100,\"upload_policy_flag\":289,\"max_failed_times\":2");
        DataHubManager hub = DataHubManager.getInstance(application);
        await(() -> uploadManagerReady());
        // Stopping the collector makes each upload attempt fail.
        collector.stop();
        for (int i = 0; i < 3; i++) {
            hub.trackEvent(TctDataHubEventType.TYPE_RECORD_BY_TIME, "FM_Click_" + i);
        }

        // After the first failure, the upload row for the batch starting at id 1 counts one
        // failure, and the three events are still kept.
        await(5, () -> rows("select upload_fail_times from upload where start_id=1").equals(List.of(List.of("1"))));
        assertEquals(3, rows("select _id from mobile_event").size());
        // The second failure reaches the limit of 2, so the events are deleted and the upload row
        // is marked failed.
        await(5, () -> rows("select _id from mobile_event").isEmpty());
        assertEquals(List.of(List.of("2", "failed")), rows("select upload_fail_times, upload_state from upload where start_id=1"));
        assertTrue(collector.batches.isEmpty());
        // the dropped batch's file goes too, so that no later upload takes it along
        String[] kept = new File(application.getFilesDir(), "datahub").list();
        // list returns null when the folder is gone, which counts as empty here.
        assertEquals(List.of(), kept == null ? List.of() : List.of(kept));
    }

    @Test
    public void backlogPastItsCeilingIsTrimmed() throws Exception {
        // no upload on insert (Wi-Fi only policy), ceiling 2 failures x 2 events
        useCollector("\"max_mobile_events_un_upload\":2,\"upload_policy_flag\":32,\"max_failed_times\":2");
        DataHubManager hub = DataHubManager.getInstance(application);
        await(() -> uploadManagerReady());
        collector.stop();
        for (int i = 1; i <= 6; i++) {
            hub.trackEvent(TctDataHubEventType.TYPE_RECORD_BY_TIME, "FM_Click_" + i);
        }

        // Of six events, only the two newest remain after trimming.
        await(() -> rows("select eventId from mobile_event").equals(List.of(List.of("FM_Click_5"), List.of("FM_Click_6"))));
        // The test also expects the stored un-uploaded index to be 5 once the older rows are
        // trimmed.
        await(() -> read(new File(application.getFilesDir(), "datahub.xml")).contains("un_upload_mobile_event_index=\"5\""));
    }

    @Test
    public void eventsStayPendingWhenTheHubProviderTakesNoBatch() {
        // a device without the system's hub provider: applyBatch throws
        List<MobileEvent> pending = new ArrayList<>(List.of(new MobileEvent()));
        // The insert reports -1 and leaves the list with its single event, so the events stay
        // pending.
        assertEquals(-1, new ProviderEventDao(application, "1.0").batchInsert(pending));
        assertEquals(1, pending.size());
        await(() -> uploadManagerReady()); // the hub that the store started settles before the next test
    }

    /** A collector serving the default config with the given keys changed. */
    void useCollector(String keys) throws Exception {
        String json = read(Collector.CONFIG);
        // Each "key":value pair replaces the first numeric value of the same quoted key, e.g.
        // "max_failed_times":2 replaces "max_failed_times" followed by digits; keys match only
        // with no space before the number.
        for (String pair : keys.split(",")) {
            String key = pair.substring(0, pair.indexOf(':'));
            // Pattern.quote makes the key, quotes included, match literally.
            json = json.replaceFirst(java.util.regex.Pattern.quote(key) + ":[0-9]+", pair);
        }
        File config = new File(application.getFilesDir(), "test-config.json");
        Files.write(config.toPath(), json.getBytes());
        // The old server is stopped and the property is repointed, so the SDK started later in the
        // test uses the new config.
        collector.stop();
        collector = new Collector(0, config);
        System.setProperty("datahub.server", collector.url());
    }

    boolean uploadManagerReady() {
        DataHubLocalManagerService service = DataHubLocalManagerService.instance;
        // Ready means the service exists and has both the server config and the id; either missing
        // keeps it false.
        return service != null && service.uploadManager.serverConfigInit && service.uploadManager.teyeIdInit;
    }

    static void await(BooleanSupplier condition) {
        // A step of 0 runs the looper without moving the emulated clock.
        await(0, condition);
    }

    /** Runs the main looper, and the emulated clock by step seconds, until the condition holds (20 s at most). */
    static void await(int step, BooleanSupplier condition) {
        // The 20 s limit is wall-clock time, so the failure message is "timed out" whatever the
        // emulated clock shows.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            ShadowLooper.idleMainLooper();
            ShadowSystemClock.advanceBy(Duration.ofSeconds(step));
            try {
                // The short sleep gives the SDK's background threads time between polls.
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    List<List<String>> rows(String sql) {
        File db = application.getDatabasePath("tctdatahub.db");
        List<List<String>> rows = new ArrayList<>();
        // Before the SDK creates the database, an empty result lets waits keep polling.
        if (!db.exists()) {
            return rows;
        }
        // The database is opened read-only for each query, and both it and the cursor are closed
        // by the try block.
        try (SQLiteDatabase database = SQLiteDatabase.openDatabase(db.getPath(), null, SQLiteDatabase.OPEN_READONLY);
             Cursor c = database.rawQuery(sql, null)) {
            while (c.moveToNext()) {
                List<String> row = new ArrayList<>();
                for (int i = 0; i < c.getColumnCount(); i++) {
                    // Every value is read as a string, so counts compare as "1" or "2", and SQL
                    // nulls stay null.
                    row.add(c.getString(i));
                }
                rows.add(row);
            }
        }
        return rows;
    }

    static String read(File file) {
        try {
            // A missing or unreadable file reads as "", which waits treat as not yet written.
            return file.exists() ? new String(Files.readAllBytes(file.toPath())) : "";
        } catch (Exception e) {
            return "";
        }
    }

    /** The SDK keeps its objects in statics for the process: each test starts it anew. */
    static void reset() throws RuntimeException {
        if (DataHubLocalManagerService.instance != null) {
            // The loopers of the previous service and event thread are quit, so no work left over
            // from one test runs in the next.
            DataHubLocalManagerService.instance.uploadManager.getHandler().getLooper().quit();
        }
        if (DataHubManager.instance != null && DataHubManager.instance.eventTracker != null) {
            DataHubManager.instance.eventTracker.dataThread.quit();
        }
        if (Thread.getDefaultUncaughtExceptionHandler() instanceof CrashHandler) {
            // The handler that the crash handler wrapped is put back, so crash handlers do not
            // pile up across tests.
            Thread.setDefaultUncaughtExceptionHandler(((CrashHandler) Thread.getDefaultUncaughtExceptionHandler()).defaultHandler);
        }
        try {
            // The reporter's static instance field is cleared through reflection, and any failure
            // to do so ends the test.
            java.lang.reflect.Field reporter = DataHubReporter.class.getDeclaredField("instance");
            reporter.setAccessible(true);
            reporter.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
        DataHubManager.instance = null;
        DataHubManager.sdkInitialized = false;
        DataHubManager.teyeIdSynced = false;
        UploadSdkManager.instance = null;
        ConfigStore.instance = null;
        ConfigSettings.instance = null;
        UploadConfig.instance = null;
        MobileEventManager.instance = null;
        // The locator is replaced with a new empty instance rather than set to null.
        ServiceLocator.INSTANCE = new ServiceLocator();
        DataHubManagerChooser.localManager = null;
        DataHubLocalManagerService.instance = null;
        ActivityLifecycleTracker.instance = null;
        CrashHandler.instance = null;
        TeyeIdStore.instance = null;
        app.datahub2.DataHubClient.dataHubService = null;
        app.event.dao.DataHubClient.hubManager = null;
        // The provider's list of supported packages is a static that would otherwise build up
        // across tests.
        DataProvider.supportPackages.clear();
    }
}
