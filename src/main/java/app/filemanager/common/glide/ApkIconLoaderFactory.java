package app.filemanager.common.glide;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;

/**
 * Turns an ApkIconModel into a PNG stream of the icon that the archive declares, read with the
 * package manager from the file itself, so the package need not be installed.
 */
public class ApkIconLoaderFactory extends IconLoader<ApkIconModel> {
    private final Context context;

    public ApkIconLoaderFactory(Context context) {
        this.context = context.getApplicationContext();
    }

    @Override
    String pathOf(ApkIconModel model) {
        return model.path;
    }

    @Override
    byte[] read(ApkIconModel model) throws FileNotFoundException {
        PackageManager pm = context.getPackageManager();
        PackageInfo info = pm.getPackageArchiveInfo(model.path, 0);
        if (info == null || info.applicationInfo == null) {
            throw new FileNotFoundException("not an apk: " + model.path);
        }
        ApplicationInfo appInfo = info.applicationInfo;
        // The icon is read from the resources of the archive these paths point at.
        appInfo.sourceDir = model.path;
        appInfo.publicSourceDir = model.path;
        Drawable icon = appInfo.loadIcon(pm);
        Bitmap bitmap = Bitmap.createBitmap(Math.max(icon.getIntrinsicWidth(), 1),
                Math.max(icon.getIntrinsicHeight(), 1), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        icon.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        icon.draw(canvas);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        return png.toByteArray();
    }
}
