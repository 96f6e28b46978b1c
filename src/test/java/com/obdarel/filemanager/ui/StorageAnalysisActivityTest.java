/*
 * Checks the phone card of the storage analysis screen. setUp writes files of distinct sizes into
 * the usual media folders, the activity is started, and the first card's rows are read as
 * name=size pairs. Expected sizes are file totals passed through FileUtils.formatSize, and free
 * space comes from StorageStatsManager.
 */
package com.obdarel.filemanager.ui;

import static com.obdarel.filemanager.ui.Screens.await;
import static com.obdarel.filemanager.ui.Screens.put;
import static org.junit.Assert.assertEquals;

import android.app.usage.StorageStatsManager;
import android.os.storage.StorageManager;
import android.view.ViewGroup;
import android.widget.TextView;

import app.filemanager.util.FileUtils;

import com.obdarel.filemanager.widget.AnalysisItemView;
import com.tcl.tct.filemanager.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StorageAnalysisActivityTest {

    @Before
    public void setUp() throws Exception {
        Screens.device();
        // The two Camera images add up to the 4000 bytes expected for pictures; every other
        // category gets one file with its own size, so a mix-up shows.
        put("DCIM/Camera/a.jpg", 3000);
        put("DCIM/Camera/b.png", 1000);
        put("Movies/c.mp4", 5000);
        put("Music/d.mp3", 7000);
        put("Download/e.zip", 11000);
        put("Documents/f.pdf", 13000);
    }

    @Test
    public void phoneCardShowsTheBytesOfEachCategoryAndTheFreeSpace() throws Exception {
        StorageAnalysisActivity activity = Robolectric.buildActivity(StorageAnalysisActivity.class).setup().get();
        // Cards are added only after the analysis finishes, so the test waits for the first child.
        await(() -> activity.analysisContainer.getChildCount() > 0);

        AnalysisItemView phone = (AnalysisItemView) activity.analysisContainer.getChildAt(0);
        assertEquals(activity.getString(R.string.draw_left_phone_storage_n), phone.storageTag.getText().toString());
        ViewGroup rows = phone.bottomContainer;
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < rows.getChildCount(); i++) {
            shown.add(((TextView) rows.getChildAt(i).findViewById(R.id.item_analysis_category_name)).getText() + "="
                    + ((TextView) rows.getChildAt(i).findViewById(R.id.item_analysis_category_size)).getText());
        }
        // Free space is read from the same service for the default volume, so the expectation
        // follows whatever the emulated device reports.
        long free = RuntimeEnvironment.getApplication().getSystemService(StorageStatsManager.class)
                .getFreeBytes(StorageManager.UUID_DEFAULT);
        // The first six rows are checked in this exact order, and since no installer file was
        // written that row must show a formatted 0.
        assertEquals(List.of(
                activity.getString(R.string.category_pictures) + "=" + FileUtils.formatSize(4000),
                activity.getString(R.string.category_vedios) + "=" + FileUtils.formatSize(5000),
                activity.getString(R.string.category_audio) + "=" + FileUtils.formatSize(7000),
                activity.getString(R.string.main_installers) + "=" + FileUtils.formatSize(0),
                activity.getString(R.string.main_document) + "=" + FileUtils.formatSize(13000),
                activity.getString(R.string.category_archives) + "=" + FileUtils.formatSize(11000)),
                shown.subList(0, 6));
        // The free-space row is expected at index 7; the row at index 6 is not checked.
        assertEquals(activity.getString(R.string.analysis_available) + "=" + FileUtils.formatSize(free), shown.get(7));
    }
}
