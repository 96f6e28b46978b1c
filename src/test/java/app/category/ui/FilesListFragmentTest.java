/*
 * Drives the folder browser, which opens with fragment type 2, through tap, menu and dialog steps.
 * setUp rebuilds Docs with an inner folder and a.txt in the fresh emulated storage. One test
 * browses into Docs, creates a folder through the menu and the edit dialog, deletes a file through
 * the confirm dialog and goes back up. The other opens straight in Docs by its path and copies
 * a.txt into Docs/inner through the picker. The names helper is reused by FolderBrowserJobsTest.
 */
package app.category.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.EditText;


import app.activity.StoragePaths;
import app.dialog.BaseDialog;
import app.dialog.EditDialog;

import com.obdarel.filemanager.model.FileInfo;
import com.obdarel.filemanager.ui.FilesActivity;
import com.tcl.tct.filemanager.R;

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
public class FilesListFragmentTest {
    /**
     * Emulated external storage directory, set anew in setUp for each test.
     */
    File root;

    @Before
    public void setUp() throws Exception {
        Host.setUp();
        // The storage singleton outlives a test, and each test's emulated storage is a new folder.
        StoragePaths.getInstance().refresh();
        root = Environment.getExternalStorageDirectory();
        // Making Docs/inner creates Docs as well, before a.txt is written into it.
        new File(root, "Docs/inner").mkdirs();
        Files.write(new File(root, "Docs/a.txt").toPath(), "a".getBytes());
    }

    /** Runs the main looper until the condition holds (background tasks post their results there). */
    static List<String> names(FilesListFragment f) {
        List<String> n = new ArrayList<>();
        // Reads the file names from the fragment's adapter, and returns an empty list while the
        // adapter has no list yet, so waits can poll it safely.
        if (f.fileAdapter.getFileList() != null) for (FileInfo i : f.fileAdapter.getFileList()) n.add(i.fileName);
        return n;
    }

    @Test
    public void browseNewFolderDeleteAndBack() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FilesActivity.class).putExtra("paramsFragmentType", 2);
        FilesActivity activity = Robolectric.buildActivity(FilesActivity.class, intent).setup().get();
        FilesListFragment f = (FilesListFragment) activity.getSupportFragmentManager().findFragmentByTag("tag_file_list");
        // Listing runs in the background, so the test waits until the storage root shows Docs.
        Host.await(() -> names(f).contains("Docs"));
        // folder tap opens it
        f.onItemClick(0, names(f).indexOf("Docs"));
        // The tap loads the folder asynchronously, so the wait holds until its contents appear.
        Host.await(() -> names(f).contains("a.txt"));
        // The exact list shows that the folder comes before the file and that nothing else is
        // listed.
        assertEquals(List.of("inner", "a.txt"), names(f));
        // new folder through the menu and the edit dialog
        ((app.browse.FileListPresenter2) f.getPresenter()).handleMenuAction(4);
        // Idling adds the edit dialog fragment so it can be found by the tag "tag_edit".
        shadowOf(Looper.getMainLooper()).idle();
        EditDialog edit = (EditDialog) activity.getSupportFragmentManager().findFragmentByTag("tag_edit");
        ((EditText) edit.getDialog().findViewById(R.id.dialog_edit)).setText("Made");
        // The dialog's end button creates the folder named in its text field.
        edit.endButton.performClick();
        Host.await(() -> names(f).contains("Made"));
        // The new folder exists on disk, inside the folder being browsed.
        assertTrue(new File(root, "Docs/Made").isDirectory());
        // long-press selection, delete through the confirm dialog
        f.fileAdapter.startSelection(f.fileAdapter.getFile(names(f).indexOf("a.txt")));
        // With a file selected, onSelect leads to the delete confirmation that the next lookup
        // finds by the tag "tag_delete".
        f.onSelect();
        shadowOf(Looper.getMainLooper()).idle();
        BaseDialog confirm = (BaseDialog) activity.getSupportFragmentManager().findFragmentByTag("tag_delete");
        confirm.endButton.performClick();
        Host.await(() -> !names(f).contains("a.txt"));
        // The delete also removes the file from disk, not only from the list.
        assertFalse(new File(root, "Docs/a.txt").exists());
        // back goes up
        activity.onBackPressed();
        // Back leaves Docs and lists the storage root again, where Docs shows.
        Host.await(() -> names(f).contains("Docs"));
    }

    @Test
    public void copyThroughThePickerAndPaste() throws Exception {
        // The path extra makes the browser open directly in Docs instead of the storage root.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FilesActivity.class).putExtra("paramsFragmentType", 2)
                .putExtra("SURFINGPATH", new File(root, "Docs").getAbsolutePath());
        FilesActivity activity = Robolectric.buildActivity(FilesActivity.class, intent).setup().get();
        FilesListFragment f = (FilesListFragment) activity.getSupportFragmentManager().findFragmentByTag("tag_file_list");
        Host.await(() -> names(f).contains("a.txt"));
        f.fileAdapter.startSelection(f.fileAdapter.getFile(names(f).indexOf("a.txt")));
        ((app.browse.FileListPresenter2) f.getPresenter()).handleMenuAction(10);
        // Idling adds the destination picker fragment before it is looked up by the tag
        // "tag_copy_move".
        shadowOf(Looper.getMainLooper()).idle();
        FileListFragment picker = (FileListFragment) activity.getSupportFragmentManager().findFragmentByTag("tag_copy_move");
        // The picker is moved to Docs/inner, with the storage root as the first argument.
        picker.navigateTo(root.getAbsolutePath(), new File(root, "Docs/inner").getAbsolutePath());
        shadowOf(Looper.getMainLooper()).idle();
        picker.confirmSelection();
        // The copy finishes asynchronously, so the test polls the disk for the new file.
        Host.await(() -> new File(root, "Docs/inner/a.txt").exists());
        // After the paste, the browser follows into the destination folder and lists the copy
        // there.
        Host.await(() -> names(f).contains("a.txt") && f.pathAdapter.getFullPath().endsWith("inner"));
        // The source is still present, so the operation copied the file rather than moving it.
        assertTrue(new File(root, "Docs/a.txt").exists());
    }
}
