/*
 * Picks and loads file icons in two ways. getThumbnail returns a Bitmap synchronously, waiting on
 * Glide futures for APK, image, video and audio files. setIconImage and loadMediaThumbnail start
 * asynchronous Glide loads into an ImageView. Both paths test the DRM and directory flags first,
 * then MimeTypes predicates, and fall back to fixed drawables: getDrawableBitmap turns those
 * drawables into bitmaps for the synchronous path, and getIconRes maps the remaining kinds to a
 * resource id for setIconImage.
 */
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

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.target.CustomViewTarget;
import com.bumptech.glide.request.transition.Transition;
import com.bumptech.glide.signature.MediaStoreSignature;
import com.obdarel.filemanager.model.FileInfo;
import com.tcl.tct.filemanager.R;

import java.io.File;
import java.util.concurrent.Future;

import app.filemanager.common.glide.ApkIconModel;
import app.filemanager.common.glide.AudioIconModel;

public class FileIcons {

    /**
     * Returns a bitmap for a drawable resource. A BitmapDrawable gives its own backing bitmap, and
     * a vector is rendered at its intrinsic size onto a new ARGB_8888 bitmap. Any other type
     * raises IllegalArgumentException, and so does a null drawable, because null fails both
     * instanceof tests.
     */
    public static Bitmap getDrawableBitmap(Context context, @DrawableRes int drawableRes) {
        Drawable drawable = ContextCompat.getDrawable(context, drawableRes);
        if (drawable instanceof BitmapDrawable) {
            return ((BitmapDrawable) drawable).getBitmap();
        } else if (drawable instanceof VectorDrawable || drawable instanceof VectorDrawableCompat) {
            Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            // Bounds must match the bitmap or the vector would draw at the wrong size or be
            // clipped; a vector with a 24x24 intrinsic size gets a 24x24 bitmap and 0,0,24,24
            // bounds.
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
        // Document detection here uses the extension, not the MIME type, and is tested before the
        // zip, image, video and audio branches. A file whose extension MimeTypes counts as a
        // document therefore gets the document icon whatever its MIME type.
        String extension = MimeTypes.getExtension(new File(filePath));
        // DRM is checked before any type test, so a DRM file never reaches the Glide loads below
        // and takes its icon from ThumbnailHelper.
        if (info.isDrm) {
            icon = ThumbnailHelper.getItemIcon(context, info);
        } else if (info.isDirectory) {
            icon = getDrawableBitmap(context, R.drawable.ic_item_folder);
        } else if (MimeTypes.isApk(contentType)) {
            File file = new File(filePath);
            Future future;
            // File.length() returns 0 both for an empty file and for a path that does not exist,
            // so either case gets the installer icon without starting a Glide load.
            if (file.length() == 0) {
                icon = getDrawableBitmap(context, R.drawable.ic_item_installers);
            } else {
                // submit() starts the load and future.get() blocks the calling thread until the
                // bitmap is ready or the load fails. Any exception, including interruption, is
                // logged and replaced by the installer icon.
                future = Glide.with(context).asBitmap().load(new ApkIconModel(null, filePath)).submit();
                try {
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
                // Skips Glide's memory cache but keeps the source and the result on disk, then
                // scales and center-crops to 150x150. For example, a 4000x3000 photo is scaled by
                // 0.05 to 200x150, and 25 pixels are trimmed from each side.
                future = Glide.with(context).asBitmap().skipMemoryCache(true)
                        .diskCacheStrategy(DiskCacheStrategy.ALL).override(150, 150).centerCrop().load(Uri.fromFile(file)).submit();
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
                // Uses the same request options as the image branch; on any failure the video grid
                // icon is returned instead.
                future = Glide.with(context).asBitmap().skipMemoryCache(true)
                        .diskCacheStrategy(DiskCacheStrategy.ALL).override(150, 150).centerCrop().load(Uri.fromFile(file)).submit();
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
                // Unlike the image and video branches, no cache options are set here, so Glide's
                // default memory and disk caching apply to the audio icon.
                future = Glide.with(context).asBitmap().override(150, 150).centerCrop()
                        .load(new AudioIconModel(filePath)).submit();
                try {
                    icon = (Bitmap) future.get();
                } catch (Exception e) {
                    Logger.infoWithTag("getBitmapFromFile", "path: " + filePath + " , audio error : " + e.getMessage());
                    icon = getDrawableBitmap(context, R.drawable.ic_item_audio);
                }
            }
        } else {
            // Types matched by no test above get the unknown icon; this path has no per-kind
            // document icons, unlike getIconRes.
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
        if (fileInfo.isDrm) {
            // Clearing first cancels any Glide load still bound to this possibly recycled view,
            // which would otherwise overwrite the drawable set directly below when it finished.
            Glide.with(context).clear(imageView);
            imageView.setImageBitmap(ThumbnailHelper.getItemIcon(context, fileInfo));
        } else if (fileInfo.isDirectory) {
            Glide.with(context).clear(imageView);
            imageView.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_item_folder));
        } else if (MimeTypes.isApk(contentType)) {
            Glide.with(context).load(new ApkIconModel(null, filePath))
                    .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                    .placeholder(R.drawable.ic_item_installers)
                    .error(R.drawable.ic_item_installers)
                    .into(new CustomViewTarget<ImageView, Drawable>(imageView) {
                        @Override
                        public void onResourceReady(@NonNull Drawable resource, @Nullable Transition<? super Drawable> transition) {
                            imageView.setImageDrawable(resource);
                        }

                        // The errorDrawable argument is ignored, and the installer icon is fetched
                        // again from resources.
                        @Override
                        public void onLoadFailed(@Nullable Drawable errorDrawable) {
                            imageView.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_item_installers));
                        }

                        // Clearing the target also resets the view to the installer icon, so a
                        // cleared view never keeps a stale APK icon.
                        @Override
                        protected void onResourceCleared(@Nullable Drawable placeholder) {
                            imageView.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_item_installers));
                        }
                    });
        } else if (MimeTypes.isImage(contentType)) {
            File file = new File(filePath);
            Glide.with(context).load(Uri.fromFile(file))
                    .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                    .signature(new MediaStoreSignature(contentType, file.lastModified(), 0))
                    .placeholder(R.drawable.ic_item_picture_grid)
                    .centerCrop()
                    .error(R.drawable.ic_item_picture_grid)
                    .into(imageView);
        } else if (MimeTypes.isVideo(contentType)) {
            Glide.with(context).load(Uri.fromFile(new File(filePath)))
                    .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                    .error(R.drawable.ic_item_video_grid_error)
                    .placeholder(R.drawable.ic_item_video_grid)
                    .centerCrop()
                    .into(imageView);
        } else if (MimeTypes.isAudio(contentType)) {
            // Only a placeholder is set, with no error drawable, so when the load fails Glide
            // leaves the audio placeholder showing.
            Glide.with(context).asBitmap().load(new AudioIconModel(filePath))
                    .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                    .placeholder(R.drawable.ic_item_audio)
                    .into(imageView);
        } else {
            Glide.with(context).clear(imageView);
            // Only web, zip, document and unknown files reach this branch, and they get static
            // icons chosen by getIconRes.
            imageView.setImageDrawable(ContextCompat.getDrawable(context, getIconRes(fileInfo)));
        }
    }

    /**
     * The icon of the file's type: a folder, installer, web page, archive, picture, video, audio
     * file, document of its kind, or an unknown file.
     */
    @DrawableRes
    public static int getIconRes(FileInfo fileInfo) {
        String contentType = fileInfo.mimeType;
        String filePath = fileInfo.filePath;
        String extension = MimeTypes.getExtension(new File(filePath));
        // When MimeTypes.getExtension returns empty, the extension is parsed from the file name
        // instead, so report.pdf still yields pdf for the document branch below.
        if (TextUtils.isEmpty(extension) && !TextUtils.isEmpty(FileUtils.getFileName(filePath))) {
            extension = FileUtils.getExtension(FileUtils.getFileName(filePath));
        }
        // All MIME tests come before the extension-based document test. A file with an image MIME
        // type keeps the picture icon even if its extension is pdf, which is the reverse of the
        // order in getThumbnail.
        if (fileInfo.isDirectory) {
            return R.drawable.ic_item_folder;
        } else if (MimeTypes.isApk(contentType)) {
            return R.drawable.ic_item_installers;
        } else if (MimeTypes.isWeb(contentType)) {
            return R.drawable.ic_item_web;
        } else if (MimeTypes.isZip(contentType)) {
            return R.drawable.ic_item_zip;
        } else if (MimeTypes.isImage(contentType)) {
            return R.drawable.ic_item_picture_grid;
        } else if (MimeTypes.isVideo(contentType)) {
            return R.drawable.ic_item_video_grid;
        } else if (MimeTypes.isAudio(contentType)) {
            return R.drawable.ic_item_audio;
        } else if (MimeTypes.isDocument(extension)) {
            if (!TextUtils.isEmpty(extension)) {
                // These are exact, case-sensitive matches: docx maps to the doc icon, while an
                // extension not listed here, or written in another case, gets the generic document
                // icon.
                if (extension.equals("doc") || extension.equals("docx")) {
                    return R.drawable.ic_item_documents_doc;
                } else if (extension.equals("ppt") || extension.equals("pptx")) {
                    return R.drawable.ic_item_documents_ppt;
                } else if (extension.equals("pdf")) {
                    return R.drawable.ic_item_documents_pdf;
                } else if (extension.equals("xlsx") || extension.equals("xlsm") || extension.equals("xls")) {
                    return R.drawable.ic_item_documents_xls;
                } else if (extension.equals("vcf") || extension.equals("vcs")) {
                    return R.drawable.ic_item_documents_vcf;
                } else if (extension.equals("txt")) {
                    return R.drawable.ic_item_documents_txt;
                } else {
                    return R.drawable.ic_item_documents;
                }
            } else {
                return R.drawable.ic_item_documents;
            }
        } else {
            return R.drawable.ic_item_unknown;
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
        // CenterCrop runs before RoundedCorners(10), so a 10-pixel radius is applied to the
        // cropped result rather than to the full image.
        RequestOptions options = new RequestOptions().transform(new CenterCrop(), new RoundedCorners(10));
        if (MimeTypes.isImage(contentType)) {
            Glide.with(context).load(Uri.fromFile(new File(filePath))).apply(options)
                    .signature(new MediaStoreSignature(contentType, mediaObject.lastModifiedTime, 0))
                    .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                    .placeholder(R.drawable.ic_item_picture_grid)
                    .into(imageView);
        } else if (MimeTypes.isVideo(contentType)) {
            // Videos get the same crop and rounded corners. A MIME type that is neither image nor
            // video leaves the view as it was, with no load started and none cleared.
            Glide.with(context).load(Uri.fromFile(new File(filePath))).apply(options)
                    .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                    .error(R.drawable.ic_item_video_grid_error)
                    .placeholder(R.drawable.ic_item_video_grid)
                    .into(imageView);
        }
    }

}
