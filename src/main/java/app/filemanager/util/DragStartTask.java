/*
 * Finishes a file drag on the main thread. It stores the paths and a source flag of 0 in the
 * bundle, attaches the bundle to the description, and starts a global drag that grants read access
 * to URIs.
 */
package app.filemanager.util;

import android.content.ClipData;
import android.view.View;

public class DragStartTask implements Runnable {
  public final DragDropCallback callback;
  public final String[] paths;

  public DragStartTask(DragDropCallback pathsListener, String[] data) {
    this.callback = pathsListener;
    this.paths = data;
  }

  @Override
  public void run() {
    callback.bundle.putStringArray("EXTRA_FILE_PATH", paths);
    callback.bundle.putInt("EXTRA_FROM_APP", 0);
    callback.description.setExtras(callback.bundle);
    ClipData clipData = new ClipData(callback.description, new ClipData.Item(""));
    callback.view.startDragAndDrop(clipData, callback.shadowBuilder, null,
        View.DRAG_FLAG_GLOBAL | View.DRAG_FLAG_GLOBAL_URI_READ);
  }
}
