/*
 * Exercises the Pictures screen. openPictures writes two 8x8 PNGs into a folder and starts
 * FilesActivity with fragment type 4, and pictures finds the CategoryImageFragment among the
 * activity's fragments. Each test waits for the adapter to load before it acts. The tests cover
 * the select-all toggle, a selection kept across a reload after a file is deleted, and the Albums
 * tab, which opens an album's details screen where a picture is deleted through the selection
 * toolbar and the confirm dialog.
 */
package app.category.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.dialog.BaseDialog;

import com.obdarel.filemanager.ui.AlbumDetailsActivity;
import com.obdarel.filemanager.ui.FilesActivity;
import com.tcl.tct.filemanager.R;

import dev.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class CategoryImageFragmentTest {

    @Test
    public void selectAllButtonTogglesEveryPicture() throws Exception {
        FilesActivity activity = openPictures(new File(Environment.getExternalStorageDirectory(), "DCIM/Camera"));
        // The list reaches three items although only two pictures exist, and select-all later
        // counts two selected files, so one of the three items is not a picture.
        Host.await(() -> pictures(activity) != null && pictures(activity).getAdapter() != null
                && pictures(activity).getAdapter().getItems().size() == 3);
        CategoryImageFragment f = pictures(activity);
        // the toolbar's select-all button: every picture, then none
        f.onRefresh();
        // Two selected files, one for each PNG written by openPictures; the third item is not
        // counted.
        assertEquals(2, f.getAdapter().getSelectedFiles().size());
        // A second call on a fully selected list clears the selection.
        f.onRefresh();
        assertEquals(0, f.getAdapter().getSelectedFiles().size());
    }

    @Test
    public void aPictureDeletedElsewhereLeavesTheSelectionOnReload() throws Exception {
        File camera = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera");
        FilesActivity activity = openPictures(camera);
        Host.await(() -> pictures(activity) != null && pictures(activity).getAdapter() != null
                && pictures(activity).getAdapter().getItems().size() == 3);
        CategoryImageFragment f = pictures(activity);
        // Selection mode is entered first, and onRefresh then selects both pictures.
        f.getAdapter().enterSelectionMode();
        f.onRefresh();
        // another app deletes one picture, and the media watcher reloads the list
        new File(camera, "IMG_0.png").delete();
        // The reload is started directly through the presenter.
        f.getPresenter().refreshList();
        // Two items remain: the other item and the surviving picture.
        Host.await(() -> f.getAdapter().getItems().size() == 2);
        // The deleted picture is dropped from the selection, and the remaining one still counts as
        // all selected.
        assertEquals(1, f.getAdapter().getSelectedFiles().size());
        assertEquals(true, f.getAdapter().isAllSelected3());
    }

    @Test
    public void albumOpensItsPicturesAndDeletesFromTheSelection() throws Exception {
        // The folder's last name, Trip, is what the details screen shows as its title below.
        File album = new File(Environment.getExternalStorageDirectory(), "Pictures/Trip");
        FilesActivity files = openPictures(album);
        ImageCategoryFragment tabs = (ImageCategoryFragment) files.getSupportFragmentManager()
                .findFragmentById(R.id.files_content_container);
        tabs.viewPager.setCurrentItem(1); // the Albums tab
        CategoryAlbumFragment albums = tabs.imageListFragment;
        RecyclerView albumList = albums.getView().findViewById(R.id.category_album_rv);
        // Waiting for a view type other than -1 at position 0 holds the test until the album list
        // has produced its first row.
        Host.await(() -> albumList.getAdapter().getItemViewType(0) != -1);
        // the album's tile shows its cover picture
        Host.await(() -> albumList.findViewHolderForAdapterPosition(0) != null && ((ImageView) albumList
                .findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.item_album_iv)).getDrawable() != null);
        // Under Robolectric the started activity is only recorded, so the details screen is built
        // by hand from the captured intent.
        albums.onItemClick(0, 0);
        Intent opened = shadowOf(files).getNextStartedActivity();
        assertEquals(album.getPath(), opened.getStringExtra("bundle_key_album_path"));

        AlbumDetailsActivity details = Robolectric.buildActivity(AlbumDetailsActivity.class, opened).setup().get();
        assertEquals("Trip", ((TextView) details.findViewById(R.id.tv_bar_path)).getText().toString());
        RecyclerView grid = details.findViewById(R.id.album_details_rv);
        // one date title and the two pictures
        Host.await(() -> grid.getAdapter() != null && grid.getAdapter().getItemCount() == 3);

        // long-press a picture, delete it from the selection toolbar and confirm
        grid.findViewHolderForAdapterPosition(1).itemView.performLongClick();
        // The long-press above put the grid in selection mode, which the delete button acts on.
        details.findViewById(R.id.iv_bar_delete).performClick();
        // Idling lets the confirm dialog fragment be added before it is looked up by the tag
        // "tag_delete".
        shadowOf(Looper.getMainLooper()).idle();
        ((BaseDialog) details.getSupportFragmentManager().findFragmentByTag("tag_delete")).endButton.performClick();
        // The grid falls from three items to two, the title and the remaining picture.
        Host.await(() -> grid.getAdapter().getItemCount() == 2);
        // The delete also removed the file from disk, leaving one of the two PNGs.
        assertEquals(1, album.list().length);
    }

    /** Puts two pictures in the folder and opens the Pictures tile's screen. */
    static FilesActivity openPictures(File folder) throws Exception {
        // The class has no @Before method, so each test's setup runs here.
        Host.setUp();
        folder.mkdirs();
        for (int i = 0; i < 2; i++) {
            try (FileOutputStream out = new FileOutputStream(new File(folder, "IMG_" + i + ".png"))) {
                // Each file is a real, decodable PNG, so the media listing sees it as an image.
                Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        }
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FilesActivity.class)
                .putExtra("paramsFragmentType", 4).putExtra("categoryFilesLoadTag", 0);
        return Robolectric.buildActivity(FilesActivity.class, intent).setup().get();
    }

    static CategoryImageFragment pictures(FilesActivity activity) {
        // The fragment is found by its type among all fragments, and null comes back while it has
        // not been added yet, which the callers' waits check for.
        for (androidx.fragment.app.Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof CategoryImageFragment) {
                return (CategoryImageFragment) fragment;
            }
        }
        return null;
    }
}
