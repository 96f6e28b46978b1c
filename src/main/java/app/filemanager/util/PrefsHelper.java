/*
 * Wraps the app's private "filemanager_preference" SharedPreferences file in a lazily created
 * singleton. It reads and writes values through the SharedPreferences method that matches the
 * runtime class of the value passed in. The holder class is loaded on the first getInstance call,
 * so the application instance must exist by then.
 */
package app.filemanager.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.obdarel.filemanager.FileManagerApplication;

public class PrefsHelper {
    private SharedPreferences prefs;

    private PrefsHelper(Context context) {
        prefs = context.getSharedPreferences("filemanager_preference", Context.MODE_PRIVATE);
    }

    public static PrefsHelper getInstance() {
        return InstanceHolder.getInstance();
    }

    private static class InstanceHolder {
        /**
         * The holder idiom relies on class initialization, which the JVM performs once and under a
         * lock, so concurrent first calls get the same instance.
         */
        private static final PrefsHelper instance = new PrefsHelper(FileManagerApplication.getInstance());

        public static PrefsHelper getInstance() {
            return instance;
        }
    }

    public Object getValue(String key, Object defaultObject) {
        // The default must be non-null, since its class picks the getter; Boolean, Integer, Long,
        // String and Float are handled, and any other type yields null.
        String type = defaultObject.getClass().getSimpleName();
        Object result = null;
        try {
            switch (type) {
                case "Boolean":
                    result = prefs.getBoolean(key, (Boolean) defaultObject);
                    break;

                case "Integer":
                    result = prefs.getInt(key, (Integer) defaultObject);
                    break;

                case "Long":
                    result = prefs.getLong(key, (Long) defaultObject);
                    break;
                case "String":
                    result = prefs.getString(key, (String) defaultObject);
                    break;
                case "Float":
                    result = prefs.getFloat(key, (Float) defaultObject);
                    break;
            }
        } catch (Exception e) {
            // A stored value of a different type makes the typed getter throw ClassCastException;
            // it is caught here and null is returned instead of the default.
            Logger.error("SharedPreferencesUtils.getValue Error: " + e.getCause());
        }
        return result;
    }

    public boolean putValue(String key, Object value) {
        SharedPreferences.Editor editor = prefs.edit();
        boolean isSuccess = false;
        String type = value.getClass().getSimpleName();
        try {
            switch (type) {
                case "Boolean":
                    editor.putBoolean(key, (Boolean) value);
                    break;

                case "Integer":
                    editor.putInt(key, (Integer) value);
                    break;

                case "Long":
                    editor.putLong(key, (Long) value);
                    break;

                case "String":
                    editor.putString(key, (String) value);
                    break;
                case "Float":
                    editor.putFloat(key, (Float) value);
                    break;
            }
            isSuccess = true;
        } catch (Exception e) {
            Logger.error("SharedPreferencesUtils.putValue Error: " + e.getCause());
        }

        // apply updates memory at once and writes to disk in the background, so the returned flag
        // does not reflect the disk write.
        editor.apply();
        return isSuccess;
    }
}
