/*
 * Shows short toasts through one shared instance and suppresses a repeat of the same resource or
 * text within two seconds.
 */
package app.filemanager.util;

import android.content.Context;
import android.text.TextUtils;
import android.widget.Toast;

import com.obdarel.filemanager.FileManagerApplication;

public class ToastHelper {

    /**
     * Shared by both show paths, so a text toast also restarts the window that a repeated resource
     * toast is checked against.
     */
    private long lastToastTime = 0;
    private String lastMessage = "";
    private int lastResId = -1;

    private ToastHelper() {
    }

    public static ToastHelper getInstance() {
        return InstanceHolder.INSTANCE;
    }

    private static class InstanceHolder {
        public static final ToastHelper INSTANCE = new ToastHelper();
    }

    public void showResource(int resId) {
        // Uses the application context, so it can be called without an activity.
        showResourceIn(FileManagerApplication.getInstance(), resId);
    }

    /**
     * The same Toast is shown at most once every two seconds
     */
    public void showResourceIn(Context context, int resId) {
        long currentTime = System.currentTimeMillis();
        if (resId == lastResId) {
            // Strictly more than 2000 ms must pass: the same resource shown at 0, 1500 and 2500 ms
            // appears at 0 and 2500 only.
            if (currentTime - lastToastTime > 2000) {
                Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
                lastToastTime = currentTime;
                lastResId = resId;
            }
        } else {
            Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
            lastToastTime = currentTime;
            lastResId = resId;
        }
    }

    public void showText(String text) {
        long currentTime = System.currentTimeMillis();
        // Null or empty text shows nothing and leaves the stored state unchanged.
        if (TextUtils.isEmpty(text)) {
            return;
        }
        if(text.equals(lastMessage)){
            if (currentTime - lastToastTime > 2000) {
                Toast.makeText(FileManagerApplication.getInstance(), text, Toast.LENGTH_SHORT).show();
                lastToastTime = currentTime;
                lastMessage = text;
            }
        } else{
            Toast.makeText(FileManagerApplication.getInstance(), text, Toast.LENGTH_SHORT).show();
            lastToastTime = currentTime;
            lastMessage = text;
        }
    }
}
