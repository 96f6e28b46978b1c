/*
 * Handles the resume broadcast by bringing the app's current top activity back to the front. It
 * does nothing when the action is empty or no top activity is known.
 */
package com.ralsalia.pcshare.receiver;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import app.core.FileShareApplication;
import app.core.util.FileShareLog;

public class NotificationReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        Activity currentActivity = FileShareApplication.getInstance().getTopActivity();
        FileShareLog.info("NotificationReceiver.onReceive action: "+action
                +" currentActivity: "+(currentActivity!=null?currentActivity.getClass().getName():"null"));
        if(!TextUtils.isEmpty(action) && currentActivity!=null){
            if("com.ralsalia.filemanager.RESUME_ACTION".equals(action)){
                Intent newIntent = new Intent(context, currentActivity.getClass());
                // CLEAR_TOP together with SINGLE_TOP reuses an existing instance of that activity
                // class and finishes those above it, instead of stacking a new copy.
                newIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP| Intent.FLAG_ACTIVITY_CLEAR_TOP);
                currentActivity.startActivity(newIntent);
            }
        }
    }
}
