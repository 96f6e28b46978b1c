package com.obdarel.filemanager.ui;

import static com.obdarel.filemanager.ui.Screens.await;
import static com.obdarel.filemanager.ui.Screens.put;
import static com.obdarel.filemanager.ui.Screens.row;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.pm.PackageInfo;
import android.os.IBinder;
import android.os.Looper;
import android.view.View;

import com.obdarel.filemanager.model.FileInfo;
import com.tcl.mirrorsource.lib.ISinkInteraction;
import com.tcl.tct.filemanager.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerGlobal;

import java.io.File;
import java.time.Duration;
import java.util.Set;
import java.util.TreeSet;

@RunWith(RobolectricTestRunner.class)
public class GlobalSearchActivityTest {

    private File report;
    private File song;

    @Before
    public void setUp() throws Exception {
        Screens.device();
        report = put("Documents/Report_2024.txt", 10);
        song = put("Music/old report.mp3", 20);
        put("Pictures/cat.jpg", 30);
    }

    private GlobalSearchActivity search(String text) throws Exception {
        GlobalSearchActivity activity = Robolectric.buildActivity(GlobalSearchActivity.class).setup().get();
        activity.searchEditText.setText(text);
        // Results are not ready when setText returns, so the adapter and the list's visibility are
        // polled until both are set.
        await(() -> activity.resultAdapter != null && activity.resultList.getVisibility() == View.VISIBLE);
        return activity;
    }

    @Test
    public void typingPartOfANameListsTheMatchingFilesAndRefusesInvalidCharacters() throws Exception {
        GlobalSearchActivity activity = search("REPORT");
        Set<String> found = new TreeSet<>();
        for (FileInfo info : activity.resultAdapter.getFileList()) {
            found.add(info.filePath);
        }
        // REPORT matches both the Documents file and old report.mp3 regardless of case, while
        // cat.jpg is left out; sorted sets make the check independent of result order.
        assertEquals(new TreeSet<>(Set.of(report.getPath(), song.getPath())), found);

        activity.searchEditText.setText("a/b");
        assertEquals(activity.getString(R.string.invalid_char_prompt), ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, activity.resultList.getVisibility());
    }

    @Test
    public void anInvalidCharacterTypedWhileASearchRunsLeavesNoResults() throws Exception {
        GlobalSearchActivity activity = Robolectric.buildActivity(GlobalSearchActivity.class).setup().get();
        activity.searchEditText.setText("REPORT");
        // The slash arrives before the first search has returned, so a late result must not make
        // the list visible again.
        activity.searchEditText.setText("REPORT/");
        // time for the first search to come back
        for (int i = 0; i < 100; i++) {
            // Each of the 100 rounds advances the main looper by 20 ms and sleeps 20 ms, about two
            // seconds overall, so background work and the callbacks it posts both get to run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
        assertEquals(View.GONE, activity.resultList.getVisibility());
    }

    @Test
    public void longPressOnAResultStartsASystemDragCarryingItsPath() throws Exception {
        // The paired tablet's companion service, as a device with it installed would bind it.
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo companion = new PackageInfo();
        companion.packageName = "com.tcl.associateassistant";
        shadowOf(app.getPackageManager()).installPackage(companion);
        ISinkInteraction.Stub sink = new ISinkInteraction.Stub() {
            {
                // Registering the stub under its interface descriptor lets the generated
                // asInterface find it as a local object and call it directly instead of through a
                // proxy.
                attachInterface(this, "com.tcl.mirrorsource.lib.ISinkInteraction");
            }

            @Override
            public IBinder asBinder() {
                return this;
            }

            @Override
            public boolean canSendFile() {
                return true;
            }

            @Override
            public void prepareDragFiles(int action) {
            }
        };
        // Robolectric hands this stub to any bindService call for that component, so the app sees
        // the service as connected.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName("com.tcl.associateassistant", "com.tcl.associateassistant.FloatingWindowService"), sink);

        // "old rep" matches only old report.mp3, so row 0 is the song.
        GlobalSearchActivity activity = search("old rep");
        row(activity.resultList, 0).performLongClick();

        await(() -> ShadowWindowManagerGlobal.getLastDragClipData() != null);
        ClipData clip = ShadowWindowManagerGlobal.getLastDragClipData();
        // The path travels in the extras of the drag's clip description, as a one-element string
        // array.
        assertArrayEquals(new String[]{song.getPath()},
                clip.getDescription().getExtras().getStringArray("EXTRA_FILE_PATH"));
    }
}
