/*
 * Turns files and Drawables into Bitmaps: an icon read from a package archive on disk, a video
 * frame thumbnail, and an image thumbnail of a requested size. getApkIcon renders the archive's
 * icon through drawableToBitmap and flattens it onto white. getImageThumbnail decodes the bounds
 * only, then decodes a subsampled image, crops it to the target size and rotates it by the angle
 * FileUtils.readPictureDegree reports. The methods keep no state between calls.
 */
package app.core.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.media.ThumbnailUtils;

public class BitmapUtils {
    // 获取程序图标
    public static Bitmap getApkIcon(Context context, String path) {
        PackageManager pm = context.getPackageManager();
        PackageInfo info = pm.getPackageArchiveInfo(path, PackageManager.GET_ACTIVITIES);
        if (info == null) {
            return null;
        }
        ApplicationInfo appInfo = info.applicationInfo;
        if (appInfo == null)
            return null;

        // loadIcon resolves the icon from these source paths, so both must name the archive file
        // for its resources to be found.
        appInfo.sourceDir = path;
        appInfo.publicSourceDir = path;
        // 关键是下面这句，才能解析出来
        Drawable d = appInfo.loadIcon(pm);
        Bitmap bitmap = drawableToBitmap(d);
        if (bitmap == null)
            return null;
        // Copies the icon onto a white-filled ARGB_4444 canvas, so its transparent pixels come out
        // white in the result.
        Bitmap createBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_4444);
        Canvas canvas = new Canvas(createBitmap);
        canvas.drawColor(Color.parseColor("#ffffff"));
        canvas.drawBitmap(bitmap, 0, 0, new Paint());
        return createBitmap;
    }

    /**
     * 获取视频缩略图
     * @param context
     * @param videoPath 本地的视频路径地址
     * @param width     width
     * @param height    height
     * @param kind 分辨率小/更小 : MediaStore.Video.Thumbnails.MINI_KIND/MICRO_KIND
     * @return
     */
    public static Bitmap getVideoThumbnail(Context context, String videoPath, int width, int height, int kind) {
        try {
            // A null frame skips resizing and null is returned. OPTIONS_RECYCLE_INPUT recycles the
            // full frame unless extractThumbnail returns it as is.
            Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(videoPath, kind);
            if(bitmap != null) {
                // 通过ThumbnailUtils来创建一个视频的缩略图，然后再利用ThumbnailUtils来生成指定大小的缩略图。
                // 如果想要的缩略图的宽和高都小于MICRO_KIND，则类型要使用MICRO_KIND作为kind的值，这样会节省内存。
                bitmap = ThumbnailUtils.extractThumbnail(bitmap, width, height,
                        ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
            }
            return bitmap;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 将icon(Drawable)转换为Bitmap
     */
    public static Bitmap drawableToBitmap(Drawable drawable) {
        int width = drawable.getIntrinsicWidth();
        int height = drawable.getIntrinsicHeight();
        // Drawables with no intrinsic size, such as a plain color, report -1 and yield null.
        if (width < 0 || height < 0) {
            return null;
        }
        // Non-opaque drawables get ARGB_8888 to keep alpha; fully opaque ones use RGB_565, at two
        // bytes per pixel.
        Bitmap bitmap = Bitmap.createBitmap(width, height,
                drawable.getOpacity() != PixelFormat.OPAQUE ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, width, height);
        drawable.draw(canvas);
        return bitmap;
    }

    /**
     * 通过路径获取指定大小的图片缩略图
     * @param filePath
     * @param width
     * @param height
     * @return
     */
    public static Bitmap getImageThumbnail(String filePath, int width, int height) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // 不转换为值，只返回尺寸
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filePath, options);
        int h = options.outHeight;
        int w = options.outWidth;
        // The integer ratios are compared and the smaller one becomes inSampleSize, so the decoded
        // image still covers the target in both directions. For example, 4000x3000 to 200x200
        // gives wRatio 20 and hRatio 15, so 15 is used. An image smaller than the target gives 0,
        // which the decoder treats as 1.
        int wRatio = w / width;   // 设置宽度比例
        int hRatio = h / height;   // 设置高度比例
        // 如果超出指定大小，则进行比例压缩
        if (wRatio >= hRatio) {
            options.inSampleSize = hRatio;
        } else {
            options.inSampleSize = wRatio;
        }
        options.inJustDecodeBounds = false;   // 恢复到解压到内存
        // 有可能内存不够的情况，加上捕捉会比较好
        // 缩小尺寸
        Bitmap bitmap = BitmapFactory.decodeFile(filePath, options);
        // 生成指定大小的缩略图
        bitmap = ThumbnailUtils.extractThumbnail(bitmap, width, height, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
        // 读取图片的旋转角度
        int degree = FileUtils.readPictureDegree(filePath);
        // A rotation of 90 or 270 degrees swaps the width and height of the cropped thumbnail.
        if (degree != 0) {
            Matrix matrix = new Matrix();
            matrix.postRotate(degree);
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        }
        return bitmap;
    }
}
