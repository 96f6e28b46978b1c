package app.datahub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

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
import app.filemanager.util.DataHubReporter;
import collector.Collector;
import dev.Host;
import tct.datahub.support.ConfigStore;
import tct.gpdatahub.sdk.TctDataHubEventType;
import tct.gpdatahub.sdk.gpupload.DataHubLocalManagerService;
import tct.gpdatahub.sdk.gpupload.provider.DataProvider;
import tct.gpdatahub.sdk.internal.UploadSdkManager;

@RunWith(RobolectricTestRunner.class)
public class DataHubTest {
    Application application;
    Collector collector;

    @Before
    public void setUp() throws Exception {
        Host.setUp();
        application = RuntimeEnvironment.getApplication();
        collector = new Collector(0, Collector.CONFIG);
        System.setProperty("datahub.server", collector.url());
        reset();
    }

    @After
    public void tearDown() {
        reset();
        collector.stop();
    }

    @Test
    public void reporterAndTrackCallsReachMobileEvent() {
        DataHubReporter.getInstance(application).recordFrequency(1, "FM_Enter_Home");
        DataHubManager hub = DataHubManager.getInstance(application);
        hub.trackEventWithParams(TctDataHubEventType.TYPE_RECORD_BY_TIME, "FM_Sort",
                Collections.<String, Object>singletonMap("sort", "name"));
        hub.setProperty("last_path", "/sdcard/Download");

        await(() -> rows("select eventId from mobile_event").size() == 3);
        assertEquals(List.of("FM_Enter_Home", "TYPE_RECORD_BY_TIME"),
                rows("select eventId, eventType from mobile_event where eventId='FM_Enter_Home'").get(0));
        assertEquals("{\"sort\":\"name\"}", rows("select paraMap from mobile_event where eventId='FM_Sort'").get(0).get(0));
        assertEquals(List.of("last_path", "/sdcard/Download"),
                rows("select errorType, errorMessage from mobile_event where errorType is not null").get(0));
    }

    @Test
    public void crashIsRecordedThenHandedOn() {
        List<Throwable> handedOn = new ArrayList<>();
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> handedOn.add(e));
        DataHubManager.getInstance(application);

        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(),
                new IllegalStateException("disk gone"));

        await(() -> !rows("select errorMessage from mobile_event where errorType='java.lang.IllegalStateException'").isEmpty());
        assertTrue(rows("select errorMessage from mobile_event").get(0).get(0).startsWith("java.lang.IllegalStateException: disk gone at "));
        assertEquals(1, handedOn.size());
    }

    @Test
    public void lifecycleRecordsOpenActivityTimeAndClose() {
        DataHubManager.getInstance(application);
        Robolectric.buildActivity(Activity.class).setup().pause().stop();

        await(() -> rows("select eventId from mobile_event").size() == 2
                && rows("select duration from activity_session").size() == 1);
        assertEquals(List.of(List.of("COMMON_APP_OPEN"), List.of("COMMON_APP_CLOSE")), rows("select eventId from mobile_event order by _id"));
        assertEquals("android.app.Activity", rows("select activityName from activity_session").get(0).get(0));
    }

    @Test
    public void deviceIdIsFetchedPersistedAndServed() throws Exception {
        DataHubManager.getInstance(application);

        await(() -> !TeyeIdStore.getInstance(application).getTeyeId().isEmpty());
        String id = TeyeIdStore.getInstance(application).getTeyeId();
        await(() -> read(new File(application.getFilesDir(), "datahub.xml")).contains("teye_id=\"" + id + "\""));
        Cursor cursor = application.getContentResolver().query(Uri.parse("content://" + application.getPackageName() + ".DataProvider/teye_id"), null, null, null, null);
        cursor.moveToFirst();
        assertEquals(id, cursor.getString(cursor.getColumnIndex("teyeId")));
        // another app declaring the same meta-data finds it through its own lookup
        assertEquals(id, DataProvider.queryTeyeId(application));
    }

    @Test
    public void batchIsZippedPostedAndDeleted() {
        DataHubManager hub = DataHubManager.getInstance(application);
        await(() -> uploadManagerReady());
        for (String id : new String[]{"FM_Enter_Home", "FM_Click_Pc", "FM_Global_Search"}) {
            hub.trackEvent(TctDataHubEventType.TYPE_RECORD_BY_TIME, id);
        }

        await(() -> !collector.batches.isEmpty());
        JSONArray sent = collector.batches.get(0).optJSONArray("eventList");
        List<String> sentIds = new ArrayList<>();
        for (int i = 0; i < sent.length(); i++) {
            sentIds.add(sent.optJSONObject(i).optString("eventId"));
        }
        assertTrue(sentIds.containsAll(List.of("FM_Enter_Home", "FM_Click_Pc")));
        JSONObject baseInfo = collector.batches.get(0).optJSONObject("baseInfo");
        assertEquals(TeyeIdStore.getInstance(application).getTeyeId(), baseInfo.optString("teyeId"));
        await(() -> rows("select eventId from mobile_event where eventId in ('FM_Enter_Home', 'FM_Click_Pc')").isEmpty());
    }

    boolean uploadManagerReady() {
        DataHubLocalManagerService service = DataHubLocalManagerService.instance;
        return service != null && service.uploadManager.serverConfigInit && service.uploadManager.teyeIdInit;
    }

    /** Runs the main looper and the emulated clock until the condition holds, for 20 s at most. */
    static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            ShadowLooper.idleMainLooper();
            ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    List<List<String>> rows(String sql) {
        File db = application.getDatabasePath("tctdatahub.db");
        List<List<String>> rows = new ArrayList<>();
        if (!db.exists()) {
            return rows;
        }
        try (SQLiteDatabase database = SQLiteDatabase.openDatabase(db.getPath(), null, SQLiteDatabase.OPEN_READONLY);
             Cursor c = database.rawQuery(sql, null)) {
            while (c.moveToNext()) {
                List<String> row = new ArrayList<>();
                for (int i = 0; i < c.getColumnCount(); i++) {
                    row.add(c.getString(i));
                }
                rows.add(row);
            }
        }
        return rows;
    }

    static String read(File file) {
        try {
            return file.exists() ? new String(Files.readAllBytes(file.toPath())) : "";
        } catch (Exception e) {
            return "";
        }
    }

    /** The SDK keeps its objects in statics for the process: each test starts it anew. */
    static void reset() throws RuntimeException {
        if (DataHubLocalManagerService.instance != null) {
            DataHubLocalManagerService.instance.uploadManager.getHandler().getLooper().quit();
        }
        if (DataHubManager.instance != null && DataHubManager.instance.eventTracker != null) {
            DataHubManager.instance.eventTracker.dataThread.quit();
        }
        if (Thread.getDefaultUncaughtExceptionHandler() instanceof CrashHandler) {
            Thread.setDefaultUncaughtExceptionHandler(((CrashHandler) Thread.getDefaultUncaughtExceptionHandler()).defaultHandler);
        }
        try {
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
        ServiceLocator.INSTANCE = new ServiceLocator();
        DataHubManagerChooser.localManager = null;
        DataHubLocalManagerService.instance = null;
        ActivityLifecycleTracker.instance = null;
        CrashHandler.instance = null;
        TeyeIdStore.instance = null;
        app.datahub2.DataHubClient.dataHubService = null;
        app.event.dao.DataHubClient.hubManager = null;
        DataProvider.supportPackages.clear();
    }
}
