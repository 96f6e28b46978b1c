/*
 * Each test starts from the same fixtures: Docs holding a.txt and inner/deep.txt, an empty Out,
 * and a browser that setUp has waited on until the root lists Docs. The helpers tap a row by its
 * name, select one entry, reach the list presenter, and open a folder in the destination picker
 * before pressing paste. entries reads the names in a zip, so the compress test can check what was
 * packed without unpacking it.
 */
package app.category.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Environment;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.activity.StoragePaths;
import app.browse.FileListPresenter2;
import app.dialog.BaseDialog;
import app.dialog.EditDialog;
import app.dialog.SortDialog;
import app.filemanager.util.FileUtils;
import app.filemanager.util.PrefsHelper;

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
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * The folder browser's move, compress, extract and listing jobs, each as a user reaches it: the
 * phone root from the home storage row, folder taps, selection, the menu, the destination picker.
 */
@RunWith(RobolectricTestRunner.class)
public class FolderBrowserJobsTest {
    /**
     * All three fields are set again for each test in setUp.
     */
    File root;
    FilesActivity activity;
    FilesListFragment f;

    @Before
    public void setUp() throws Exception {
        Host.setUp();
        StoragePaths.getInstance().refresh();
        root = Environment.getExternalStorageDirectory();
        new File(root, "Docs/inner").mkdirs();
        new File(root, "Out").mkdirs();
        Files.write(new File(root, "Docs/a.txt").toPath(), "a".getBytes());
        Files.write(new File(root, "Docs/inner/deep.txt").toPath(), "deep".getBytes());
        // The test relies on these extras opening the list at the storage root, which is where
        // setUp waits for Docs.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FilesActivity.class)
                .putExtra("paramsFragmentType", 2).putExtra("SURFINGTAG", -100);
        activity = Robolectric.buildActivity(FilesActivity.class, intent).setup().get();
        f = (FilesListFragment) activity.getSupportFragmentManager().findFragmentByTag("tag_file_list");
        Host.await(() -> FilesListFragmentTest.names(f).contains("Docs"));
    }

    void tap(FilesListFragment list, String name) throws InterruptedException {
        Thread.sleep(850);
        Host.await(() -> FilesListFragmentTest.names(list).contains(name));
        // The row is looked up by name in the current list, so the click hits the right position
        // whatever the sort order.
        list.onItemClick(0, FilesListFragmentTest.names(list).indexOf(name));
    }

    void select(String name) {
        // The entry is looked up by name and starts selection mode with that single file selected.
        f.fileAdapter.startSelection(f.fileAdapter.getFile(FilesListFragmentTest.names(f).indexOf(name)));
    }

    FileListPresenter2 presenter() {
        // The cast gives access to handleMenuAction and popupWindow, which the tests use.
        return (FileListPresenter2) f.getPresenter();
    }

    /** In the destination picker: opens the folder by taps from the storage root, then the paste button. */
    void pickAndPaste(String folder) throws InterruptedException {
        // The picker fragment is added asynchronously after the menu action or dialog, so the
        // helper polls for it instead of idling once.
        Host.await(() -> activity.getSupportFragmentManager().findFragmentByTag("tag_copy_move") != null);
        FileListFragment picker = (FileListFragment) activity.getSupportFragmentManager().findFragmentByTag("tag_copy_move");
        tap(picker, folder);
        // Paste is pressed only after the picker's path ends with the folder, so the job goes to
        // that folder.
        Host.await(() -> picker.pathAdapter.getFullPath().endsWith(folder));
        Thread.sleep(850);
        // The picker's floating button is the paste that starts the job.
        picker.floatingActionButton.performClick();
    }

    static List<String> entries(File zip) throws Exception {
        List<String> names = new ArrayList<>();
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(zip))) {
            // Only the entry names are collected; the entries' contents are never read.
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) names.add(e.getName());
        }
        return names;
    }

    @Test
    public void moveThroughThePicker() throws Exception {
        tap(f, "Docs");
        Host.await(() -> FilesListFragmentTest.names(f).contains("a.txt"));
        select("a.txt");
        // This menu action leads to the picker, and the assertions below show a move: the source
        // is gone and the content arrived unchanged.
        presenter().handleMenuAction(9);
        pickAndPaste("Out");
        Host.await(() -> new File(root, "Out/a.txt").exists());
        // After the move, the browser follows into Out and lists the moved file there.
        Host.await(() -> f.pathAdapter.getFullPath().endsWith("Out") && FilesListFragmentTest.names(f).contains("a.txt"));
        assertFalse(new File(root, "Docs/a.txt").exists());
        assertEquals("a", new String(Files.readAllBytes(new File(root, "Out/a.txt").toPath())));
    }

    @Test
    public void compressAFolderToZip() throws Exception {
        // At the storage root the Docs folder itself is selected, so the archive holds the whole
        // folder.
        select("Docs");
        // the more button's popup, row "Compress"
        Thread.sleep(850);
        // The more button opens a popup built by the presenter, which the next wait polls for.
        activity.moreButton.performClick();
        Host.await(() -> presenter().popupWindow != null && presenter().popupWindow.isShowing());
        android.widget.ListView rows = presenter().popupWindow.getListView();
        // Rows are matched by their displayed compress string rather than their position, so
        // changing the popup's order does not break the test.
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            android.view.View row = rows.getAdapter().getView(i, null, rows);
            if (activity.getString(R.string.compress).equals(((TextView) row.findViewById(R.id.item_popup_without_pic_tv)).getText().toString())) {
                row.performClick();
            }
        }
        // The edit dialog asks for the archive's name, and "pack" becomes Out/pack.zip below.
        Host.await(() -> activity.getSupportFragmentManager().findFragmentByTag("tag_edit") != null);
        EditDialog edit = (EditDialog) activity.getSupportFragmentManager().findFragmentByTag("tag_edit");
        ((EditText) edit.getDialog().findViewById(R.id.dialog_edit)).setText("pack");
        edit.endButton.performClick();
        pickAndPaste("Out");
        File zip = new File(root, "Out/pack.zip");
        // Waiting for the browser to list pack.zip, which shows it has followed into Out, also
        // means the zip is written before entries reads it.
        Host.await(() -> FilesListFragmentTest.names(f).contains("pack.zip"));
        List<String> names = entries(zip);
        // Entry names keep the folder prefix, and nested files are included, e.g.
        // Docs/inner/deep.txt.
        assertTrue(names.toString(), names.contains("Docs/a.txt"));
        assertTrue(names.toString(), names.contains("Docs/inner/deep.txt"));
    }

    @Test
    public void extractAZip() throws Exception {
        // The try block closes the stream, which writes the zip's central directory before the app
        // opens the archive.
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(new File(root, "Docs/box.zip")))) {
            out.putNextEntry(new ZipEntry("one.txt"));
            out.write("1".getBytes());
            out.putNextEntry(new ZipEntry("sub/two.txt"));
            out.write("22".getBytes());
        }
        tap(f, "Docs");
        Host.await(() -> FilesListFragmentTest.names(f).contains("box.zip"));
        select("box.zip");
        // Extraction first asks for confirmation in a dialog under the tag "tag_delete", whose end
        // button goes on to the picker.
        presenter().handleMenuAction(13);
        Host.await(() -> activity.getSupportFragmentManager().findFragmentByTag("tag_delete") != null);
        ((BaseDialog) activity.getSupportFragmentManager().findFragmentByTag("tag_delete")).endButton.performClick();
        pickAndPaste("Out");
        // Files are extracted into a folder named after the archive without .zip, keeping sub/ as
        // a subfolder; the wait is on the deepest file.
        Host.await(() -> new File(root, "Out/box/sub/two.txt").exists());
        assertEquals("1", new String(Files.readAllBytes(new File(root, "Out/box/one.txt").toPath())));
        assertEquals("22", new String(Files.readAllBytes(new File(root, "Out/box/sub/two.txt").toPath())));
    }

    @Test
    public void listShowsSizesAndDatesSortsAndHidesHiddenFiles() throws Exception {
        File big = new File(root, "Docs/zz.txt");
        // 3000 zero bytes make zz.txt larger than a.txt, which holds one byte, so the size sort
        // below has a clear order.
        Files.write(big.toPath(), new byte[3000]);
        // Dot-named files are the hidden ones, one in Docs and one in inner, and both are hidden
        // by default.
        Files.write(new File(root, "Docs/.secret").toPath(), "s".getBytes());
        Files.write(new File(root, "Docs/inner/.hidden").toPath(), "h".getBytes());
        tap(f, "Docs");
        Host.await(() -> FilesListFragmentTest.names(f).contains("zz.txt"));
        assertFalse(FilesListFragmentTest.names(f).contains(".secret"));
        // the rows: size and modification date of each file
        int row = FilesListFragmentTest.names(f).indexOf("zz.txt");
        // Row text is filled after binding, so the wait needs both a bound holder and a non-empty
        // time field.
        Host.await(() -> {
            RecyclerView.ViewHolder h = f.filesList.findViewHolderForAdapterPosition(row);
            return h != null && ((TextView) h.itemView.findViewById(R.id.item_files_time)).length() > 0;
        });
        android.view.View item = f.filesList.findViewHolderForAdapterPosition(row).itemView;
        // The size text is the formatted size followed by a bullet separator, e.g. for 3000 bytes.
        assertEquals(FileUtils.formatFileSize(3000) + " • ", ((TextView) item.findViewById(R.id.item_files_size)).getText().toString());
        // The date text comes from the file's own modification time.
        assertEquals(FileUtils.formatDate(big.lastModified()), ((TextView) item.findViewById(R.id.item_files_time)).getText().toString());
        // a folder's row counts what the list shows: inner holds deep.txt and .hidden
        int dir = FilesListFragmentTest.names(f).indexOf("inner");
        // The folder row is bound the same way, so the wait repeats for it.
        Host.await(() -> ((TextView) f.filesList.findViewHolderForAdapterPosition(dir).itemView.findViewById(R.id.item_files_time)).length() > 0);
        android.view.View folder = f.filesList.findViewHolderForAdapterPosition(dir).itemView;
        // inner holds two files on disk, yet the count reads 1 in the same size-and-bullet format.
        assertEquals("1 " + activity.getString(R.string.items) + " • ", ((TextView) folder.findViewById(R.id.item_files_size)).getText().toString());
        // by size, then by name, through the sort dialog
        for (int sortRow : new int[] {2, 0}) {
            // The sort dialog is reopened on each pass, first choosing row 2 and then row 0.
            presenter().handleMenuAction(1);
            Host.await(() -> activity.getSupportFragmentManager().findFragmentByTag("sort_dialog_tag") != null);
            SortDialog sort = (SortDialog) activity.getSupportFragmentManager().findFragmentByTag("sort_dialog_tag");
            ListView rows = sort.getDialog().findViewById(R.id.dialog_sort_listview);
            rows.getAdapter().getView(sortRow, null, rows).performClick();
            // Both orders keep the folder first; row 2 puts zz.txt (3000 bytes) before a.txt (1
            // byte), and row 0 gives name order.
            List<String> expected = sortRow == 0 ? List.of("inner", "a.txt", "zz.txt") : List.of("inner", "zz.txt", "a.txt");
            Host.await(() -> FilesListFragmentTest.names(f).equals(expected));
        }
        // show hidden files, then hide them again
        presenter().handleMenuAction(5);
        Host.await(() -> FilesListFragmentTest.names(f).contains(".secret"));
        // Showing hidden files is stored as a preference, so it also applies outside this list.
        assertEquals(true, PrefsHelper.getInstance().getValue("file_is_show_hide", false));
        // This action turns hidden files off again, and the wait checks .secret leaves the list.
        presenter().handleMenuAction(6);
        Host.await(() -> !FilesListFragmentTest.names(f).contains(".secret"));
        // the preferences object outlives the test
        PrefsHelper.getInstance().putValue("file_sort_type", 1);
    }
}
