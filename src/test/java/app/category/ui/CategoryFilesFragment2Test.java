/*
 * Drives the category screen under Robolectric from end to end. An activity opened with fragment
 * type 1 lists documents, one file is selected and copied through the destination picker into an
 * empty folder, and the test then expects the folder's file list to show the copy while the
 * category fragment is gone. setUp rebuilds the emulated storage for each test, and names turns a
 * FileInfo list into file names for the waits.
 */
package app.category.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import app.activity.StoragePaths;

import com.obdarel.filemanager.model.FileInfo;
import com.obdarel.filemanager.ui.FilesActivity;

import dev.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CategoryFilesFragment2Test {
    /**
     * Emulated external storage directory, set in setUp; every path in the test is built under it.
     */
    File root;

    @Before
    public void setUp() throws Exception {
        Host.setUp();
        // The storage singleton outlives a test, and each test's emulated storage is a new folder.
        StoragePaths.getInstance().refresh();
        root = Environment.getExternalStorageDirectory();
        // Both folders are made before the files are written, because Files.write does not create
        // parent directories; Target starts empty so its listing later holds only the copy.
        new File(root, "Documents").mkdirs();
        new File(root, "Target").mkdirs();
        Files.write(new File(root, "Documents/notes.txt").toPath(), "shopping list".getBytes());
        Files.write(new File(root, "Documents/plan.txt").toPath(), "plan".getBytes());
    }

    static List<String> names(List<FileInfo> files) {
        List<String> n = new ArrayList<>();
        // A null list gives an empty result, so a wait can poll an adapter that has not loaded
        // yet.
        if (files != null) for (FileInfo i : files) n.add(i.fileName);
        return n;
    }

    @Test
    public void documentsListedThenCopiedIntoAFolderThatOpens() throws Exception {
        // The test relies on these two extras opening the category fragment under the tag
        // "tag_category".
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FilesActivity.class)
                .putExtra("paramsFragmentType", 1).putExtra("categoryFilesLoadTag", 7);
        FilesActivity activity = Robolectric.buildActivity(FilesActivity.class, intent).setup().get();
        CategoryFilesFragment2 f = (CategoryFilesFragment2) activity.getSupportFragmentManager().findFragmentByTag("tag_category");
        // Loading happens off the main thread, so the wait polls until the adapter exists and
        // holds notes.txt.
        Host.await(() -> f.getAdapter() != null && names(f.getAdapter().getFiles()).contains("notes.txt"));
        // The file is found by its name rather than a fixed position, since the test does not fix
        // the list order; selection mode starts before the file is added to it.
        f.getAdapter().startSelectionMode(); f.getAdapter().addFilesToSelection(new ArrayList<>(List.of(f.getAdapter().getFiles().get(names(f.getAdapter().getFiles()).indexOf("notes.txt")))));
        ((app.browse.CategoryPresenter2) f.getPresenter()).handleMenuAction(10, null);
        // Idling the main looper runs the fragment transaction that adds the picker, so the tag
        // lookup below finds it.
        shadowOf(Looper.getMainLooper()).idle();
        FileListFragment picker = (FileListFragment) activity.getSupportFragmentManager().findFragmentByTag("tag_copy_move");
        picker.navigateTo(root.getAbsolutePath(), new File(root, "Target").getAbsolutePath());
        shadowOf(Looper.getMainLooper()).idle();
        // Confirming starts the copy, which finishes asynchronously, so the next line polls the
        // disk for the new file.
        picker.confirmSelection();
        Host.await(() -> new File(root, "Target/notes.txt").exists());
        FilesListFragment list = (FilesListFragment) activity.getSupportFragmentManager().findFragmentByTag("tag_file_list");
        // After the paste, the activity shows the file list fragment, which must list the copied
        // file.
        Host.await(() -> list.fileAdapter.getFileList() != null && names(list.fileAdapter.getFileList()).contains("notes.txt"));
        // The category fragment has been removed by this point, so the lookup by its tag returns
        // null.
        assertEquals(null, activity.getSupportFragmentManager().findFragmentByTag("tag_category"));
    }
}
