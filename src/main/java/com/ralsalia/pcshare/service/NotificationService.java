/*
 * Turns a started intent into a broadcast of the same action, sent only to receivers that hold the
 * notification permission. IntentService runs this on a worker thread, and the incoming intent's
 * extras are not copied.
 */
package com.ralsalia.pcshare.service;

import android.app.IntentService;
import android.content.Intent;

import androidx.annotation.Nullable;

import app.core.util.FileShareLog;

public class NotificationService extends IntentService {

  public NotificationService() {
    super("NotificationService");
  }

  @Override
  public void onHandleIntent(@Nullable Intent intent) {
    if(intent != null){
        String action = intent.getAction();
        FileShareLog.info("NotificationService.onHandleIntent action: "+action);
        Intent broadcastIntent = new Intent(action);
        sendBroadcast(broadcastIntent, "com.tcl.tct.filemanager.fileshare.permission.NOTIFICATION");
    }else{
      FileShareLog.info("NotificationService.onHandleIntent bad action!");
    }
  }

}
