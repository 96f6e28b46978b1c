package app.datahub.sdk.store;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The device id in the "teyeId" preferences, where UploadManager writes it and DataProvider
 * serves it to other apps. "" when none is stored.
 */
public class TeyeIdStore {
    public static TeyeIdStore instance;
    public SharedPreferences prefs;

    public TeyeIdStore(Context context) {
        prefs = context.getSharedPreferences("teyeId", Context.MODE_PRIVATE);
    }

    public static synchronized TeyeIdStore getInstance(Context context) {
        if (instance == null) {
            instance = new TeyeIdStore(context);
        }
        return instance;
    }

    public String getTeyeId() {
        return prefs.getString("teyeId", "");
    }

    public void setTeyeId(String teyeId) {
        prefs.edit().putString("teyeId", teyeId).apply();
    }
}
