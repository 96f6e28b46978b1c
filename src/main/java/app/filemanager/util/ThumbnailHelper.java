/*
 * Produces list and grid icons for files. Image, video and audio types get thumbnails loaded
 * synchronously through Glide, and DRM files get fixed icons with a lock badge drawn on a canvas.
 * getItemIcon picks the path from the static DrmManager.drmType, reads the grid-view preference to
 * size the overlay, and hands the thumbnail to DrmManager for its overlay. decodeResource supplies
 * the bundled bitmaps used for the DRM base icons and badges.
 */
package app.filemanager.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.net.Uri;

import app.activity.DrmManager;
import app.filemanager.common.glide.AudioIconModel;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.obdarel.filemanager.model.FileInfo;
import com.tcl.tct.filemanager.R;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.ExecutionException;

public class ThumbnailHelper {
    // Loads the thumbnail through the image loader so it is cached, and returns the loaded bitmap.
    public static Bitmap preloadThumbnail(Context context, FileInfo info) {
        String mimeType = info.mimeType;
        Bitmap result = null;

        try {
            // Types other than image, video and audio fall through and return null.
            if (MimeTypes.isImageType(mimeType)) {
                // submit().get() blocks until the load finishes, so this must run off the main
                // thread.
                result = Glide.with(context)
                        .asBitmap()
                        .load(Uri.fromFile(new File(info.filePath)))
                        .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                        .placeholder(R.drawable.ic_item_picture)
                        .centerCrop()
                        .submit()
                        .get();
            } else if (MimeTypes.isVideoType(mimeType)) {
                result = Glide.with(context)
                        .asBitmap()
                        .load(Uri.fromFile(new File(info.filePath)))
                        .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                        .error(R.drawable.ic_item_video)
                        .placeholder(R.drawable.ic_item_video)
                        .centerCrop()
                        .submit()
                        .get();

            } else if (MimeTypes.isAudioType(mimeType)) {
                result = Glide.with(context)
                        .asBitmap()
                        .load(new AudioIconModel(info.filePath))
                        .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                        .placeholder(R.drawable.ic_item_audio)
                        .centerCrop()
                        .submit()
                        .get();

            }
        } catch (ExecutionException | InterruptedException e) {
            // Only these two exceptions are caught; any other runtime failure from the loader
            // reaches the caller.
            e.printStackTrace();
        }
        // Null when the load failed or was skipped.
        return result;
    }

    public static Bitmap overlayDrmLock(Context context, Bitmap bitmap, boolean isLock, String mimetype) {
        Bitmap img = bitmap;
        Bitmap fimg = null;
        // Without a bitmap a base icon is chosen: the black one when isLock is true, the red one
        // otherwise.
        if (img == null) {
            if (isLock) {
                img = decodeResource(context, R.drawable.ic_drm_black);
            } else {
                img = decodeResource(context, R.drawable.ic_drm_red);
            }
        }
        float size = context.getResources().getDimension(R.dimen.icon_size_l);
        int lockSize = context.getResources().getDimensionPixelSize(R.dimen.icon_drm_lock_size);
        int width = img.getWidth();
        int height = img.getHeight();
        try {
            Matrix matrix = new Matrix();
            // Scales width and height separately to the square icon size, so the aspect ratio is
            // not kept: a 96×48 source with a 48 px target scales by 0.5 and 1.0.
            matrix.postScale(size / width, size / height);
            Bitmap returnBm = Bitmap.createBitmap(img, 0, 0, width, height, matrix, true);

            Bitmap lock = null;
            if (isLock) {
                lock = decodeResource(context, R.drawable.ic_drm_unlock);
            } else {
                lock = decodeResource(context, R.drawable.ic_drm_lock);
            }

            // The result is a new transparent ARGB canvas of the icon size; the scaled icon is
            // drawn at the origin and the badge is offset by lockSize on both axes.
            fimg = Bitmap.createBitmap((int) size, (int) size, Bitmap.Config.ARGB_8888);
            Canvas cv = new Canvas(fimg);
            cv.drawBitmap(returnBm, 0, 0, null);
            cv.drawBitmap(lock, lockSize, lockSize, null);
        } catch (Exception e) {
            // Failures are only logged; the result is null when the failure came before the canvas
            // bitmap was created.
            Logger.error(e.getMessage());
        }
        return fimg;
    }

    public static Bitmap getItemIcon(Context context, FileInfo info) {
        String mimeType = info.mimeType;
        String mimetype = DrmManager.getInstance().getDrmLabel(info.filePath);
        // The stored preference selects the icon size: grid cells use item_grid_img_size and the
        // list uses icon_size_m.
        Boolean isGrid = (Boolean) PrefsHelper.getInstance().getValue("file_item_show_type_grid", false);

        int iconSize = 0;
        if (isGrid) {
            iconSize = context.getResources().getDimensionPixelSize(R.dimen.item_grid_img_size);
        } else {
            iconSize = context.getResources().getDimensionPixelSize(R.dimen.icon_size_m);
        }
        if (mimetype == null || mimetype.isEmpty()) {
            mimetype = mimeType;
        }

        // For these two drmType values no thumbnail is loaded; the icon is built from the bundled
        // DRM images, with the locked state taken from isDrmFile.
        if ((DrmManager.drmType == 10) || (DrmManager.drmType == 30)) {
            return overlayDrmLock(context, null, DrmManager.getInstance().isDrmFile(info.filePath), mimetype);
        } else {
            Bitmap createVideoThumbnail = preloadThumbnail(context, info);
            return DrmManager.getInstance().applyDrmOverlay(createVideoThumbnail, info.filePath, iconSize);
        }
    }

    public static Bitmap decodeResource(Context context, int resourceId) {
        BitmapFactory.Options opt = new BitmapFactory.Options();
        // RGB_565 stores two bytes per pixel instead of four but drops the alpha channel.
        opt.inPreferredConfig = Bitmap.Config.RGB_565;
        opt.inPurgeable = true;
        opt.inInputShareable = true;
        InputStream is = context.getResources().openRawResource(resourceId);
        Bitmap bt;
        try {
            bt = BitmapFactory.decodeStream(is, null, opt);
        } finally {
            try {
                // Closed in finally so that the resource stream is released even when decoding
                // throws.
                is.close();
            } catch (IOException e) {
                Logger.error(e.getMessage());
            }
        }
        return bt;
    }
}
