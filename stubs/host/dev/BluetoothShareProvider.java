/*
 * Host stand-in, not app code: the emulated device's Bluetooth share provider
 * (content://com.android.bluetooth.opp/btopp). Robolectric has none, so dev.Host registers this
 * one. Each query answers the files that the bluetooth folder of the emulated external storage
 * holds at that moment: _id, and _data as the name under that folder, where the app resolves it.
 */
package dev;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;

import java.io.File;

public class BluetoothShareProvider extends ContentProvider {

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(new String[]{"_id", "_data"});
        File[] files = new File(Environment.getExternalStorageDirectory(), "bluetooth").listFiles(File::isFile);
        for (int i = 0; files != null && i < files.length; i++) {
            cursor.addRow(new Object[]{i + 1, files[i].getName()});
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
