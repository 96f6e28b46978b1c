/*
 * Checks FileUtils helpers on a "utils" folder of the emulated storage, which setUp empties with
 * deleteLocal and recreates before each test. make() creates the test entries there. The tests
 * cover opening a file through a VIEW intent, the result codes of validateFileName, name
 * normalisation for comparing extensions, and makeUnique's numbered names.
 */
package app.filemanager.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;


import com.obdarel.filemanager.model.FileInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

/**
 * Handing files to other apps and the launcher, and the naming rules the operations rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class FileUtilsTest {

    private Activity activity;
    private File root;

    @Before
    public void setUp() {
        dev.Host.setUp();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        root = new File(Environment.getExternalStorageDirectory(), "utils");
        FileUtils.deleteLocal(root);
        root.mkdirs();
    }

    private FileInfo make(String name) throws IOException {
        File file = new File(root, name);
        // A dot in the name makes an empty file and no dot makes a folder, so "docs" below becomes
        // a directory.
        if (name.contains(".")) {
            file.createNewFile();
        } else {
            file.mkdirs();
        }
        return FileInfo.obtain(file);
    }

    @Test
    public void openViewsTheFileInAnotherApp() throws IOException {
        FileInfo info = make("c.pdf");
        // With activity checking on, Robolectric's startActivity throws when nothing resolves the
        // intent, and openFile is expected to report that as false.
        shadowOf(activity.getApplication()).checkActivities(true);
        assertFalse(FileUtils.openFile(info, activity));
        // The registered intent is built from getFileUri and the file's MIME type so it matches
        // the view intent; the assertions then check that intent's type and its content scheme.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW).setDataAndType(FileUtils.getFileUri(new File(info.filePath), info.mimeType), info.mimeType),
                new android.content.pm.ResolveInfo());
        assertTrue(FileUtils.openFile(info, activity));
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals("application/pdf", view.getType());
        assertEquals("content", view.getData().getScheme());
    }

    @Test
    public void validateFileNameCodes() {
        assertEquals(0, FileUtils.validateFileName("Report 1.txt"));
        assertEquals(-25, FileUtils.validateFileName(""));
        assertEquals(-25, FileUtils.validateFileName(".."));
        assertEquals(-25, FileUtils.validateFileName("a?b"));
        // Each U+4E2D takes 3 bytes in UTF-8, so 86 of them make 258 bytes although the string is
        // only 86 chars long.
        char[] longName = new char[86];
        Arrays.fill(longName, '\u4e2d');
        assertEquals(-21, FileUtils.validateFileName(new String(longName)));
    }

    @Test
    public void extensionChangeIsWhatTheRenameConfirms() {
        // Names that differ only in the base name and the case of the extension normalise to the
        // same value; a different extension does not.
        assertEquals(FileUtils.normalizeName("a.txt"), FileUtils.normalizeName("b.TXT"));
        assertNotEquals(FileUtils.normalizeName("a.txt"), FileUtils.normalizeName("a.pdf"));
        assertEquals("archive", FileUtils.getBaseName("/x/archive.tar"));
    }

    @Test
    public void uniqueNamesSkipTakenOnes() throws IOException {
        make("a.txt");
        make("a(1).txt");
        make("docs");
        // a.txt and a(1).txt are taken, so the next free number is 2. A folder gets its number
        // after the whole name, and a free name comes back unchanged.
        assertEquals("a(2).txt", FileUtils.makeUnique(new File(root, "a.txt")).getName());
        assertEquals("docs(1)", FileUtils.makeUnique(new File(root, "docs")).getName());
        assertEquals("new.txt", FileUtils.makeUnique(new File(root, "new.txt")).getName());
    }
}
