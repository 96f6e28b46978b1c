package dev;

import static org.junit.Assert.assertEquals;

import android.content.ContentResolver;
import android.database.Cursor;
import android.os.Environment;

import app.constants.MediaUris;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/** The app's MediaStore queries (until their classes join the build) on the emulated device's files. */
@RunWith(RobolectricTestRunner.class)
public class MediaIndexTest {

    private final long now = System.currentTimeMillis();
    private File root;
    private ContentResolver resolver;

    @Before
    public void setUp() throws IOException {
        Host.setUp();
        root = Environment.getExternalStorageDirectory();
        resolver = RuntimeEnvironment.getApplication().getContentResolver();
        put("DCIM/Camera/a.jpg", 60);
        put("DCIM/Camera/b.png", 120);
        put("Movies/c.mp4", 180);
        put("Download/d.zip", 240);
        put("mtklog/e.txt", 300);
        put("Documents/old.pdf", 10 * 24 * 3600);
    }

    @Test
    public void queriesFollowTheFilesOnStorage() {
        // ItemCountTask's pictures count: images URI, its projection, no selection.
        assertEquals(2, count(resolver.query(MediaUris.imagesUri, new String[]{"_id", "mime_type", "_data"},
                null, null, null)));

        // RecentDataModel's shape: exclusions, MIME or suffix patterns, last week in seconds, newest first.
        long nowSeconds = now / 1000;
        String selection = "_data not like ? and (mime_type like ? or _data like ? or _data like ? or _data like ?"
                + " or _data like ? or _data like ?) and (date_modified > " + (nowSeconds - 7 * 24 * 3600)
                + " and date_modified < " + nowSeconds + ")";
        String[] args = {"%/mtklog/%", "text/%", "%.pdf", "%.jpg", "%.png", "%.mp4", "%.zip"};
        assertEquals(List.of(path("DCIM/Camera/a.jpg"), path("DCIM/Camera/b.png"), path("Movies/c.mp4"),
                path("Download/d.zip")), paths(resolver.query(MediaUris.filesUri, null, selection, args,
                "date_modified desc")));

        // A deleted file leaves the index at the next query; MediaStoreHelper's delete by _data works.
        new File(root, "DCIM/Camera/a.jpg").delete();
        assertEquals(List.of(path("DCIM/Camera/b.png")), paths(resolver.query(MediaUris.imagesUri,
                null, null, null, "title COLLATE NOCASE ASC")));
        assertEquals(1, resolver.delete(MediaUris.filesUri, "_data IN(?)", new String[]{path("Movies/c.mp4")}));
    }

    private void put(String name, long ageSeconds) throws IOException {
        File file = new File(root, name);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(name.getBytes());
        }
        file.setLastModified(now - ageSeconds * 1000);
    }

    private String path(String name) {
        return new File(root, name).getAbsolutePath();
    }

    private static int count(Cursor cursor) {
        try (cursor) {
            return cursor.getCount();
        }
    }

    private static List<String> paths(Cursor cursor) {
        List<String> paths = new ArrayList<>();
        try (cursor) {
            while (cursor.moveToNext()) {
                paths.add(cursor.getString(cursor.getColumnIndexOrThrow("_data")));
            }
        }
        return paths;
    }
}
