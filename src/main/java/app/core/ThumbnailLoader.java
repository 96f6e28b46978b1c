package app.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.provider.MediaStore;
import android.util.LruCache;

import app.core.util.BitmapUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;

/**
 * JPEG thumbnails for the PC page: images, videos and app icons (path "apk@package"), made by
 * BitmapUtils and kept in memory by path.
 */
public class ThumbnailLoader {
    private static final int SIZE = 256;
    private static ThumbnailLoader loader;
    private final LruCache<String, byte[]> cache = new LruCache<String, byte[]>(8 * 1024 * 1024) {
        @Override
        protected int sizeOf(String key, byte[] value) {
            return value.length;
        }
    };

    public static synchronized ThumbnailLoader getLoader(Context context) {
        if (loader == null) {
            loader = new ThumbnailLoader();
        }
        return loader;
    }

    /** The cached thumbnail of the path, or null. */
    public InputStream getCached(String path) {
        byte[] data = cache.get(path);
        return data == null ? null : new ByteArrayInputStream(data);
    }

    /** Makes the thumbnail of the given type ("image", "video" or "app"); null when none can be made. */
    public InputStream load(Context context, String path, String type) {
        Bitmap bitmap = null;
        if ("image".equals(type)) {
            bitmap = BitmapUtils.getImageThumbnail(path, SIZE, SIZE);
        } else if ("video".equals(type)) {
            bitmap = BitmapUtils.getVideoThumbnail(context, path, SIZE, SIZE, MediaStore.Video.Thumbnails.MINI_KIND);
        } else if ("app".equals(type)) {
            bitmap = BitmapUtils.getApkIcon(context, path.split("@")[0]);
        }
        if (bitmap == null) {
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
        cache.put(path, out.toByteArray());
        return getCached(path);
    }

    /** A folder in the cache directory for temporary files of the given kind. */
    public File createTempFile(Context context, String suffix) {
        File dir = new File(context.getCacheDir(), suffix);
        dir.mkdirs();
        return dir;
    }
}
