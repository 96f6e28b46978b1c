/*
 * Host stand-in, not app code: the emulated device's MediaStore. Robolectric has no media
 * provider, so dev.Host registers this one for the "media" authority. It indexes the files on the
 * emulated external storage in an in-memory SQLite table, brought up to date from the files each
 * time it is queried, and runs the app's own projection, selection, arguments and sort order on
 * that table under MediaStore's column names.
 */
package dev.media;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.MediaStore.Files.FileColumns;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class MediaIndexProvider extends ContentProvider {

    private static final String TABLE = "files";

    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT UNIQUE,"
                + " _display_name TEXT, title TEXT, mime_type TEXT, media_type INTEGER, _size INTEGER,"
                + " date_added INTEGER, date_modified INTEGER, bucket_id INTEGER, bucket_display_name TEXT,"
                + " duration INTEGER, artist TEXT, is_drm INTEGER DEFAULT 0)");
        return true;
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        // Each query first re-indexes the whole external storage directory from the files, whereas
        // the platform's provider indexes through its media scanner, so here a file written
        // directly to storage appears in the very next query.
        scan();
        Cursor cursor = db.query(TABLE, projection, where(uri, selection), selectionArgs, null, null, sortOrder);
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        long id = db.insert(TABLE, null, values);
        if (id < 0) {
            return null;
        }
        notifyChange();
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public synchronized int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int count = db.update(TABLE, values, where(uri, selection), selectionArgs);
        if (count > 0) {
            notifyChange();
        }
        return count;
    }

    @Override
    public synchronized int delete(Uri uri, String selection, String[] selectionArgs) {
        int count = db.delete(TABLE, where(uri, selection), selectionArgs);
        if (count > 0) {
            notifyChange();
        }
        return count;
    }

    @Override
    public String getType(Uri uri) {
        // Gives null for every URI, whereas the platform's media provider names a MIME type for
        // its collections and for each item.
        return null;
    }

    /**
     * The URI picks the rows as MediaStore's do: external/file (and external/object) all files,
     * external/images|audio|video/media one media type.
     */
    private static String where(Uri uri, String selection) {
        String where = TextUtils.isEmpty(selection) ? "1" : "(" + selection + ")";
        // Only the second path segment is read, so an item URI such as external/images/media/5
        // selects every image row rather than row 5 as MediaStore does, and update or delete on
        // such a URI reaches all rows of that type.
        String kind = uri.getPathSegments().size() > 1 ? uri.getPathSegments().get(1) : "";
        if ("images".equals(kind)) {
            where += " AND media_type = " + FileColumns.MEDIA_TYPE_IMAGE;
        } else if ("audio".equals(kind)) {
            where += " AND media_type = " + FileColumns.MEDIA_TYPE_AUDIO;
        } else if ("video".equals(kind)) {
            where += " AND media_type = " + FileColumns.MEDIA_TYPE_VIDEO;
        }
        return where;
    }

    /** Brings the table up to date with the files under the external storage directory. */
    private void scan() {
        Map<String, long[]> indexed = new HashMap<>();
        try (Cursor rows = db.query(TABLE, new String[]{"_data", "date_modified", "_size"}, null, null, null, null,
                null)) {
            while (rows.moveToNext()) {
                indexed.put(rows.getString(0), new long[]{rows.getLong(1), rows.getLong(2)});
            }
        }
        boolean changed;
        db.beginTransaction();
        try {
            changed = scan(Environment.getExternalStorageDirectory(), indexed);
            for (String gone : indexed.keySet()) {
                db.delete(TABLE, "_data = ?", new String[]{gone});
                changed = true;
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        if (changed) {
            notifyChange();
        }
    }

    private boolean scan(File dir, Map<String, long[]> indexed) {
        File[] children = dir.listFiles();
        boolean changed = false;
        for (File file : children == null ? new File[0] : children) {
            if (file.isDirectory()) {
                changed |= scan(file, indexed);
                continue;
            }
            String path = file.getAbsolutePath();
            long modified = file.lastModified() / 1000;
            long[] known = indexed.remove(path);
            if (known != null && known[0] == modified && known[1] == file.length()) {
                continue;
            }
            ContentValues values = describe(file);
            values.put("date_modified", modified);
            if (known == null) {
                values.put("date_added", System.currentTimeMillis() / 1000);
                db.insert(TABLE, null, values);
            } else {
                db.update(TABLE, values, "_data = ?", new String[]{path});
            }
            changed = true;
        }
        return changed;
    }

    /** The columns that MediaStore's scanner derives from the file's path, name and size. */
    private static ContentValues describe(File file) {
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        String mime = dot < 0 ? null : MimeTypeMap.getSingleton()
                .getMimeTypeFromExtension(name.substring(dot + 1).toLowerCase(Locale.ROOT));
        int mediaType = FileColumns.MEDIA_TYPE_NONE;
        if (mime != null && mime.startsWith("image/")) {
            mediaType = FileColumns.MEDIA_TYPE_IMAGE;
        } else if (mime != null && mime.startsWith("audio/")) {
            mediaType = FileColumns.MEDIA_TYPE_AUDIO;
        } else if (mime != null && mime.startsWith("video/")) {
            mediaType = FileColumns.MEDIA_TYPE_VIDEO;
        }
        File parent = file.getParentFile();
        ContentValues values = new ContentValues();
        values.put("_data", file.getAbsolutePath());
        values.put("_display_name", name);
        values.put("title", dot > 0 ? name.substring(0, dot) : name);
        values.put("mime_type", mime);
        values.put("media_type", mediaType);
        values.put("_size", file.length());
        values.put("bucket_id", parent.getAbsolutePath().toLowerCase(Locale.ROOT).hashCode());
        values.put("bucket_display_name", parent.getName());
        return values;
    }

    /** As MediaStore does, a change is told to the observers of the files and of each media collection. */
    private void notifyChange() {
        getContext().getContentResolver().notifyChange(Arrays.asList(MediaStore.Files.getContentUri("external"),
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                MediaStore.Video.Media.EXTERNAL_CONTENT_URI), null, 0);
    }
}
