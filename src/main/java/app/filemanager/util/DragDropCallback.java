/*
 * Holds the drag pieces built by CommonUtils.startFileDrag and serves as FilePathsTask's
 * PathsListener. When the paths arrive, it posts a DragStartTask to the main looper, because view
 * calls must run on the UI thread.
 */
package app.filemanager.util;

import android.content.ClipDescription;
import android.os.Handler;
import android.os.Looper;
import android.os.PersistableBundle;
import android.view.View;

import app.fileops.FilePathsTask.PathsListener;

public final class DragDropCallback implements PathsListener {

  public final View.DragShadowBuilder shadowBuilder;
  public final PersistableBundle bundle;
  public final ClipDescription description;
  public final View view;

  public DragDropCallback(PersistableBundle bundle, ClipDescription description, View view, View.DragShadowBuilder shadowBuilder) {
    this.bundle = bundle;
    this.description = description;
    this.view = view;
    this.shadowBuilder = shadowBuilder;
  }

  @Override
  public void onPathsReady(String[] data) {
    new Handler(Looper.getMainLooper()).post(new DragStartTask(this, data));
  }
}
