/*
 * Saves two favourite files that differ in name and in size (1 and 100 bytes). The test then
 * alternates between clicking a row in SortDialog and loading the favourites category through
 * FileListTask, checking the name order after each click. Nothing passes from the click to the
 * loader, so the choice has to persist between the two.
 */
package app.dialog;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.obdarel.filemanager.model.Favorite_FILE;
import com.obdarel.filemanager.model.FileInfo;
import com.tcl.tct.filemanager.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.litepal.LitePal;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import app.loader.CategoryCursorLoader;
import app.loader.FileListTask;

/**
 * Sort: the row picked in SortDialog is saved, and the category list comes back in that order.
 */
@RunWith(RobolectricTestRunner.class)
public class SortDialogTest {

    private List<String> favourites(AppCompatActivity activity) {
        final List<List<FileInfo>> loaded = new ArrayList<>();
        // The result callback runs on the main looper, so the loop idles it until the first list
        // arrives or 20 seconds pass. On a timeout, loaded.get(0) throws rather than returning an
        // empty list.
        new FileListTask(activity, loaded::add).execute(CategoryCursorLoader.INDEX_FAVORITES);
        long end = System.currentTimeMillis() + 20000;
        while (loaded.isEmpty() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        List<String> names = new ArrayList<>();
        for (FileInfo info : loaded.get(0)) {
            names.add(info.fileName);
        }
        return names;
    }

    private void pick(AppCompatActivity activity, int row) {
        SortDialog dialog = new SortDialog();
        // The listener does nothing; the test looks only at the order the loader produces
        // afterwards.
        dialog.setOnSortListener(position -> { });
        dialog.show(activity.getSupportFragmentManager());
        shadowOf(Looper.getMainLooper()).idle();
        ListView rows = dialog.getDialog().findViewById(R.id.dialog_sort_listview);
        // Clicks the row view that the adapter builds, not the ListView item, so the test depends
        // on the row view's own click handling.
        rows.getAdapter().getView(row, null, rows).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void pickedSortOrdersTheCategoryList() throws IOException {
        dev.Host.setUp();
        File dir = new File(Environment.getExternalStorageDirectory(), "sort");
        dir.mkdirs();
        Files.write(new File(dir, "a.txt").toPath(), new byte[1]);
        Files.write(new File(dir, "b.txt").toPath(), new byte[100]);
        // Removes favourites saved by earlier tests, so the loaded list holds only these two
        // files.
        LitePal.deleteAll(Favorite_FILE.class);
        new Favorite_FILE(new File(dir, "a.txt").getAbsolutePath()).save();
        new Favorite_FILE(new File(dir, "b.txt").getAbsolutePath()).save();
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();

        pick(activity, 0);
        // Row 0 gives name order, a.txt before b.txt.
        assertEquals(List.of("a.txt", "b.txt"), favourites(activity));
        pick(activity, 2);
        // Row 2 reverses the pair, putting the 100-byte b.txt ahead of the 1-byte a.txt.
        assertEquals(List.of("b.txt", "a.txt"), favourites(activity));
    }
}
