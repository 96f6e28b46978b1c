package app.filemanager.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.VectorDrawable;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.ImageView;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import com.obdarel.filemanager.model.FileInfo;
import com.tcl.tct.filemanager.R;

import java.io.File;
import java.util.concurrent.Future;

import app.filemanager.image.ApkIconModel;
import app.filemanager.image.AudioIconModel;

/**
 * Picks a file's icon from the DRM flag, the directory flag, the mime type and the extension. The
 * first matching check wins, so reordering branches changes which icon a file gets.
 */
public class FileIcons {

    /**
     * Returns the drawable's own bitmap for bitmap resources and rasterizes vectors at their
     * intrinsic size in ARGB_8888. Any other drawable type, or a resource that yields null, throws
     * IllegalArgumentException.
     */
    public static Bitmap getDrawableBitmap(Context context, @DrawableRes int drawableRes) {
        Drawable drawable = ContextCompat.getDrawable(context, drawableRes);
        if (drawable instanceof BitmapDrawable) {
            return ((BitmapDrawable) drawable).getBitmap();
        } else if (drawable instanceof VectorDrawable || drawable instanceof VectorDrawableCompat) {
            Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            // Bounds must cover the canvas before draw; with the default empty bounds nothing
            // would be painted.
            drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            drawable.draw(canvas);
            return bitmap;
        } else {
            throw new IllegalArgumentException("unsupported drawable type");
        }
    }
    /**
     * Get the item icon to be used for the specified file.
     *
     * @param context The context.
     * @param info  The file.
     * @return The item icon.
     */
    public static Bitmap getThumbnail(Context context, FileInfo info) {
        Bitmap icon;
        String contentType = info.mimeType;
        String filePath = info.filePath;
        String extension = MimeTypes.getExtension(new File(filePath));
        // Documents are tested by extension before the zip, image, video and audio mime checks
        // here, whereas setIconImage tests them last. A file matching both gets different icons
        // from the two methods.
        if (info.isDrm) {
            // DRM files take their icon from ThumbnailHelper and skip every loading branch below.
            icon = ThumbnailHelper.getItemIcon(context, info);
        } else if (info.isDirectory) {
            icon = getDrawableBitmap(context, R.drawable.ic_item_folder);
        } else if (MimeTypes.isApk(contentType)) {
            File file = new File(filePath);
            Future future;
            // A zero-length file gets the placeholder without starting a load.
            if (file.length() == 0) {
                icon = getDrawableBitmap(context, R.drawable.ic_item_installers);
            } else {
                future = b.c.a.c_2.t(context).g().x0(new ApkIconModel(null, filePath)).A0();
                try {
                    // future.get() blocks the calling thread until the load finishes or fails. Any
                    // exception is logged and replaced by the type's placeholder, so this method
                    // returns a bitmap instead of throwing on a bad file.
                    icon = (Bitmap) future.get();
                } catch (Exception e) {
                    Logger.infoWithTag("getBitmapFromFile", "path: " + filePath + " , apk error : " + e.getMessage());
                    icon = getDrawableBitmap(context, R.drawable.ic_item_installers);
                }
            }
        } else if (MimeTypes.isWeb(contentType)) {
            icon = getDrawableBitmap(context, R.drawable.ic_item_web);
        } else if (MimeTypes.isDocument(extension)) {
            icon = getDrawableBitmap(context, R.drawable.ic_item_documents);
        } else if (MimeTypes.isZip(contentType)) {
            icon = getDrawableBitmap(context, R.drawable.ic_item_zip);
        } else if (MimeTypes.isImage(contentType)) {
            Future future;
            File file = new File(filePath);
            if (file.length() == 0) {
                icon = getDrawableBitmap(context, R.drawable.ic_item_picture_grid);
            } else {
                // Image and video thumbnails use the same request chain here, and only the
                // fallback icon differs.
                future = ((b.c.a.f_2) ((b.c.a.f_2) ((b.c.a.f_2) ((b.c.a.f_2) b.c.a.c_2.t(context).g().a0(true))
                        .f(b.c.a.k.k.h.a)).R(150, 150)).c()).u0(Uri.fromFile(file)).A0();
                try {
                    icon = (Bitmap) future.get();
                } catch (Exception e) {
                    Logger.infoWithTag("getBitmapFromFile", "path: " + filePath + " , image error : " + e.getMessage());
                    icon = getDrawableBitmap(context, R.drawable.ic_item_picture_grid);
                }
            }
        } else if (MimeTypes.isVideo(contentType)) {
            File file = new File(filePath);
            Future future;
            if (file.length() == 0) {
                icon = getDrawableBitmap(context, R.drawable.ic_item_video_grid);
            } else {
                future = ((b.c.a.f_2) ((b.c.a.f_2) ((b.c.a.f_2) ((b.c.a.f_2) b.c.a.c_2.t(context).g().a0(true))
                        .f(b.c.a.k.k.h.a)).R(150, 150)).c()).u0(Uri.fromFile(file)).A0();
                try {
                    icon = (Bitmap) future.get();
                } catch (Exception e) {
                    Logger.infoWithTag("getBitmapFromFile", "path: " + filePath + " , video error : " + e.getMessage());
                    icon = getDrawableBitmap(context, R.drawable.ic_item_video_grid);
                }
            }
        } else if (MimeTypes.isAudio(contentType)) {
            File file = new File(filePath);
            Future future;
            if (file.length() == 0) {
                icon = getDrawableBitmap(context, R.drawable.ic_item_audio);
            } else {
                future = ((b.c.a.f_2) ((b.c.a.f_2) b.c.a.c_2.t(context).g().R(150, 150)).c())
                        .x0(new AudioIconModel(filePath)).A0();
                try {
                    icon = (Bitmap) future.get();
                } catch (Exception e) {
                    Logger.infoWithTag("getBitmapFromFile", "path: " + filePath + " , audio error : " + e.getMessage());
                    icon = getDrawableBitmap(context, R.drawable.ic_item_audio);
                }
            }
        } else {
            icon = getDrawableBitmap(context, R.drawable.ic_item_unknown);
        }
        return icon;
    }

    /**
     * Set the item icon to be used for the specified file.
     *
     * @param imageView image to show.
     * @param fileInfo  The file.
     */
    public static void setIconImage(final ImageView imageView, FileInfo fileInfo) {
        final Context context = imageView.getContext();
        String contentType = fileInfo.mimeType;
        String filePath = fileInfo.filePath;
        String extension = MimeTypes.getExtension(new File(filePath));
        // Falls back to the extension of the bare file name when MimeTypes finds none; the result
        // only feeds the document check below.
        if (TextUtils.isEmpty(extension) && !TextUtils.isEmpty(FileUtils.getFileName(filePath))) {
            extension = FileUtils.getExtension(FileUtils.getFileName(filePath));
        }
        if (fileInfo.isDrm) {
            imageView.setImageBitmap(ThumbnailHelper.getItemIcon(context, fileInfo));
        } else if (fileInfo.isDirectory) {
            b.c.a.c_2.t(context).n(imageView);
            imageView.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_item_folder));
        } else if (MimeTypes.isApk(contentType)) {
            ((b.c.a.f_2) ((b.c.a.f_2) ((b.c.a.f_2) b.c.a.c_2.t(context).u(new ApkIconModel(null, filePath))
                    .f(b.c.a.k.k.h.d))
                    .S(R.drawable.ic_item_installers))
                    .i(R.drawable.ic_item_installers))
                    .p0(new b.c.a.o.j.c_2<Drawable>() {
                        @Override
                        public void c(@NonNull Drawable resource, @Nullable b.c.a.o.k.b_2<? super Drawable> transition) {
                            imageView.setImageDrawable(resource);
                        }

                        // Both a failed load and a cleared request show the installer icon.
                        @Override
                        public void h(@Nullable Drawable errorDrawable) {
                            imageView.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_item_installers));
                        }

                        @Override
                        public void l(@Nullable Drawable placeholder) {
                            imageView.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_item_installers));
                        }
                    });
        } else if (MimeTypes.isWeb(contentType)) {
            imageView.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_item_web));
        } else if (MimeTypes.isZip(contentType)) {
            imageView.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_item_zip));
        } else if (MimeTypes.isImage(contentType)) {
            File file = new File(filePath);
            ((b.c.a.f_2) ((b.c.a.f_2) ((b.c.a.f_2) ((b.c.a.f_2) ((b.c.a.f_2) b.c.a.c_2.t(context).s(Uri.fromFile(file))
                    .f(b.c.a.k.k.h.d))
                    .Y(new b.c.a.p.d_2(contentType, file.lastModified(), 0)))
                    .S(R.drawable.ic_item_picture_grid))
                    .c())
                    .i(R.drawable.ic_item_picture_grid))
                    .s0(imageView);
        } else if (MimeTypes.isVideo(contentType)) {
            ((b.c.a.f_2) ((b.c.a.f_2) ((b.c.a.f_2) ((b.c.a.f_2) b.c.a.c_2.t(context).s(Uri.fromFile(new File(filePath)))
                    .f(b.c.a.k.k.h.d))
                    .i(R.drawable.ic_item_video_grid_error))
                    .S(R.drawable.ic_item_video_grid))
                    .c())
                    .s0(imageView);
        } else if (MimeTypes.isAudio(contentType)) {
            ((b.c.a.f_2) ((b.c.a.f_2) b.c.a.c_2.t(context).g().x0(new AudioIconModel(filePath))
                    .f(b.c.a.k.k.h.d))
                    .S(R.drawable.ic_item_audio))
                    .s0(imageView);
        } else if (MimeTypes.isDocument(extension)) {
            // Comparisons are case-sensitive, so "DOC" or "Pdf" falls through to the generic
            // document icon.
            if (!TextUtils.isEmpty(extension)) {
                if (extension.equals("doc") || extension.equals("docx")) {
                    imageView.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_item_documents_doc));
                } else if (extension.equals("ppt") || extension.equals("pptx")) {
                    imageView.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_item_documents_ppt));
                } else if (extension.equals("pdf")) {
                    imageView.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_item_documents_pdf));
                } else if (extension.equals("xlsx") || extension.equals("xlsm") || extension.equals("xls")) {
                    imageView.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_item_documents_xls));
                } else if (extension.equals("vcf") || extension.equals("vcs")) {
                    imageView.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_item_documents_vcf));
                } else if (extension.equals("txt")) {
                    imageView.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_item_documents_txt));
                } else {
                    imageView.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_item_documents));
                }
            } else {
                imageView.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_item_documents));
            }
        } else {
            imageView.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_item_unknown));
        }
    }


    /**
     * Load a media thumbnail for the specified media object.
     *
     * @param imageView   The image view to set the thumbnail.
     * @param mediaObject The media object to load the thumbnail (image or video).
     */
    public static void loadMediaThumbnail(ImageView imageView, FileInfo mediaObject) {
        Context context = imageView.getContext();
        String contentType = mediaObject.mimeType;
        String filePath = mediaObject.filePath;
        b.c.a.o.g_2 options = new b.c.a.o.g_2().f0(new b.c.a.k.m.d.i(), new b.c.a.k.m.d.u(10));
        // Only image and video types load; any other type leaves the view's current drawable
        // untouched.
        if (MimeTypes.isImage(contentType)) {
            ((b.c.a.f_2) ((b.c.a.f_2) ((b.c.a.f_2) b.c.a.c_2.t(context).s(Uri.fromFile(new File(filePath))).a(options)
                    .Y(new b.c.a.p.d_2(contentType, mediaObject.lastModifiedTime, 0)))
                    .f(b.c.a.k.k.h.d))
                    .S(R.drawable.ic_item_picture_grid))
                    .s0(imageView);
        } else if (MimeTypes.isVideo(contentType)) {
            ((b.c.a.f_2) ((b.c.a.f_2) ((b.c.a.f_2) b.c.a.c_2.t(context).s(Uri.fromFile(new File(filePath))).a(options)
                    .f(b.c.a.k.k.h.d))
                    .i(R.drawable.ic_item_video_grid_error))
                    .S(R.drawable.ic_item_video_grid))
                    .s0(imageView);
        }
    }

}
