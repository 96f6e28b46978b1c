package com.obdarel.filemanager.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Looper;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.category.ui.CategoryAlbumFragment;
import app.category.ui.ImageCategoryFragment;
import app.dialog.BaseDialog;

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
public class AlbumDetailsActivityTest {

    @Test
    public void albumTileOpensItsPicturesAndDeletesFromTheSelection() throws Exception {
        Host.setUp();
        File album = new File(Environment.getExternalStorageDirectory(), "Pictures/Trip");
        album.mkdirs();
        for (int i = 0; i < 2; i++) {
            try (FileOutputStream out = new FileOutputStream(new File(album, "IMG_" + i + ".png"))) {
                Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        }
        Intent tile = new Intent(RuntimeEnvironment.getApplication(), FilesActivity.class)
                .putExtra("paramsFragmentType", 4).putExtra("categoryFilesLoadTag", 0);
        FilesActivity files = Robolectric.buildActivity(FilesActivity.class, tile).setup().get();
        ImageCategoryFragment pictures = (ImageCategoryFragment) files.getSupportFragmentManager()
                .findFragmentById(R.id.files_content_container);
        pictures.viewPager.setCurrentItem(1); // the Albums tab
        CategoryAlbumFragment albums = pictures.imageListFragment;
        RecyclerView albumList = albums.getView().findViewById(R.id.category_album_rv);
        Host.await(() -> albumList.getAdapter().getItemViewType(0) != -1);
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
        details.findViewById(R.id.iv_bar_delete).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((BaseDialog) details.getSupportFragmentManager().findFragmentByTag("tag_delete")).endButton.performClick();
        Host.await(() -> grid.getAdapter().getItemCount() == 2);
        assertEquals(1, album.list().length);
    }
}
