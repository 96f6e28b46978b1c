/*
 * Stores and reads typed values in one private preferences file through a process-wide instance;
 * putValue and getValue pick the typed editor or getter from the runtime class of the value or
 * default they are given.
 */
package app.core.util;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPrefs {

    public SharedPreferences prefs;

    public static SharedPrefs instance;

    public SharedPrefs(Context context) {
        prefs = context.getSharedPreferences("fileshare_preference", Context.MODE_PRIVATE);
    }

    /**
     * Synchronized lazy creation; only the first caller's context is used, and contexts passed on
     * later calls are ignored.
     */
    public static synchronized SharedPrefs getInstance(Context context) {
        if (instance == null) {
            instance = new SharedPrefs(context);
        }
        return instance;
    }

    /**
     * A null value throws NullPointerException before the try block. A type outside the five
     * cases, such as Double, writes nothing yet still returns true.
     */
    public boolean putValue(String key, Object value) {
        SharedPreferences.Editor editor = prefs.edit();
        String type = value.getClass().getSimpleName();
        boolean isSuccess = false;
        try {
            switch (type) {
                case "Boolean":
                    editor.putBoolean(key, (boolean) value);
                    break;
                case "Long":
                    editor.putLong(key, (long) value);
                    break;
                case "Float":
                    editor.putFloat(key, (float) value);
                    break;
                case "String":
                    editor.putString(key, (String) value);
                    break;
                case "Integer":
                    editor.putInt(key, (int) value);
                    break;
            }
            isSuccess = true;
        } catch (Exception e) {
            FileShareLog.error("SharedPreferencesUtils.putValue Error: " + e.getCause());
        }
        // apply returns without reporting whether the disk write succeeds, so isSuccess reflects
        // only the cast and put steps.
        editor.apply();
        return isSuccess;
    }

    public Object getValue(String key, Object defaultValue) {
        // The default's class decides the getter, so getValue("k", 0) reads an int and returns an
        // Integer. An unsupported default type gives null, and so does a stored value of a
        // different type that makes the getter throw ClassCastException.
        String type = defaultValue.getClass().getSimpleName();
        Object object = null;
        try {
            switch (type) {
                case "Boolean":
                    object = prefs.getBoolean(key, (boolean) defaultValue);
                    break;
                case "Long":
                    object = prefs.getLong(key, (long) defaultValue);
                    break;
                case "Float":
                    object = prefs.getFloat(key, (float) defaultValue);
                    break;
                case "String":
                    object = prefs.getString(key, (String) defaultValue);
                    break;
                case "Integer":
                    object = prefs.getInt(key, (int) defaultValue);
                    break;
            }
        } catch (Exception e) {
            FileShareLog.error("SharedPreferencesUtils.getValue Error: " + e.getCause());
        }
        return object;
    }
}
