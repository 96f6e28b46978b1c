package app.category.ui;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;

import com.obdarel.filemanager.ui.FilesActivity;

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
        Host.setUp();
        File camera = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera");
        camera.mkdirs();
        for (int i = 0; i < 2; i++) {
            try (FileOutputStream out = new FileOutputStream(new File(camera, "IMG_" + i + ".png"))) {
                Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        }
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FilesActivity.class)
                .putExtra("paramsFragmentType", 4).putExtra("categoryFilesLoadTag", 0);
        FilesActivity activity = Robolectric.buildActivity(FilesActivity.class, intent).setup().get();
        FilesListFragmentTest.waitFor(() -> pictures(activity) != null && pictures(activity).getAdapter() != null
                && pictures(activity).getAdapter().getItems().size() == 3);
        CategoryImageFragment f = pictures(activity);
        // the toolbar's select-all button: every picture, then none
        f.onRefresh();
        assertEquals(2, f.getAdapter().getSelectedFiles().size());
        f.onRefresh();
        assertEquals(0, f.getAdapter().getSelectedFiles().size());
    }

    static CategoryImageFragment pictures(FilesActivity activity) {
        for (androidx.fragment.app.Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof CategoryImageFragment) {
                return (CategoryImageFragment) fragment;
            }
        }
        return null;
    }
}
