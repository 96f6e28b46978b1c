/*
 * Runs the picker end to end. A plain caller sends a request for audio, the picker is built from
 * that exact intent, rows are tapped until a file is chosen, and the returned Uri is read back
 * through the caller. The tap and indexOf helpers read the picker's current listing from its data
 * model and wait for each name, because the listing loads in the background.
 */
package com.obdarel.filemanager.ui;

import static com.obdarel.filemanager.ui.Screens.await;
import static com.obdarel.filemanager.ui.Screens.put;
import static com.obdarel.filemanager.ui.Screens.row;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.obdarel.filemanager.model.FileInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FilePickerActivityTest {

    @Before
    public void setUp() throws Exception {
        Screens.device();
        put("Music/song.mp3", 42);
        put("Music/notes.txt", 7);
    }

    private static void tap(FilePickerActivity picker, String name) throws Exception {
        await(() -> indexOf(picker, name) >= 0);
        row(picker.listView, indexOf(picker, name)).performClick();
    }

    private static int indexOf(FilePickerActivity picker, String name) {
        // Gives -1 while the data model or its list is still null, so await keeps polling instead
        // of throwing.
        List<FileInfo> shown = picker.dataModel == null ? null : picker.dataModel.recentData.getValue();
        for (int i = 0; shown != null && i < shown.size(); i++) {
            if (name.equals(shown.get(i).fileName)) {
                return i;
            }
        }
        return -1;
    }

    @Test
    public void aPickedAudioFileComesBackToTheCallerAsAReadableUri() throws Exception {
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        Intent pick = new Intent(Intent.ACTION_GET_CONTENT)
                .setDataAndType(Uri.parse("content://media/external/audio/media"), "audio/*");
        caller.startActivityForResult(pick, 3);
        Intent started = shadowOf(caller).getNextStartedActivityForResult().intent;
        assertEquals(FilePickerActivity.class.getName(),
                caller.getPackageManager().resolveActivity(started, 0).activityInfo.name);

        FilePickerActivity picker = Robolectric.buildActivity(FilePickerActivity.class,
                new Intent(started).setClass(caller, FilePickerActivity.class)).setup().get();
        tap(picker, picker.getString(com.tcl.tct.filemanager.R.string.draw_left_phone_storage_n));
        tap(picker, "Music");
        await(() -> indexOf(picker, "song.mp3") >= 0);
        // notes.txt sits in the same folder but is not listed, so the audio type in the request
        // filters the listing.
        assertEquals(-1, indexOf(picker, "notes.txt"));
        tap(picker, "song.mp3");

        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        Uri uri = shadowOf(picker).getResultIntent().getData();
        // Hands the picker's result to the caller as the system would, so the Uri is opened with
        // the caller's own resolver.
        shadowOf(caller).receiveResult(started, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        try (InputStream in = caller.getContentResolver().openInputStream(uri)) {
            // 42 is the size given to song.mp3 in setUp; notes.txt has 7 bytes, so the count shows
            // which file the Uri opens.
            assertEquals(42, in.readAllBytes().length);
        }
    }
}
