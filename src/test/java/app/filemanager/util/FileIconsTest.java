package app.filemanager.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;

import com.bumptech.glide.Glide;
import com.obdarel.filemanager.model.FileInfo;
import com.tcl.tct.filemanager.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.file.Files;

import dev.Host;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FileIconsTest {

    @Before
    public void setUp() {
        Host.setUp();
    }

    @After
    public void tearDown() {
        // Glide keeps one instance per process; the next test brings a new application.
        Glide.tearDown();
    }

    /** Through GMGlideModule's loaders: an APK shows its own icon, an audio file without a cover its placeholder. */
    @Test
    public void apkGetsItsIconAndAudioWithoutCoverGetsThePlaceholder() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File download = new File(Environment.getExternalStorageDirectory(), "Download");
        download.mkdirs();
        // The build's resource package is an APK: a manifest with an icon.
        File apk = new File(download, "app.apk");
        Files.copy(new File("target/robolectric/resources.ap_").toPath(), apk.toPath());
        File song = new File(download, "song.mp3");
        Files.write(song.toPath(), new byte[512]);

        Bitmap[] icons = new Bitmap[2];
        // getThumbnail waits on Glide's future, which a device allows only off the main thread.
        Thread worker = new Thread(() -> {
            icons[0] = FileIcons.getThumbnail(context, info(apk, "application/vnd.android.package-archive"));
            icons[1] = FileIcons.getThumbnail(context, info(song, "audio/mpeg"));
        });
        worker.start();
        worker.join();

        assertFalse(icons[0].sameAs(FileIcons.getDrawableBitmap(context, R.drawable.ic_item_installers)));
        assertTrue(icons[1].sameAs(FileIcons.getDrawableBitmap(context, R.drawable.ic_item_audio)));
    }

    private static FileInfo info(File file, String mimeType) {
        FileInfo info = new FileInfo();
        info.filePath = file.getPath();
        info.mimeType = mimeType;
        return info;
    }
}
