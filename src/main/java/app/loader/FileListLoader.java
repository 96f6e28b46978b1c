/*
 * Starts one FileListTask for a category fixed at construction and relays its file list to an
 * optional listener. The listener is read only when a result arrives, so setting it any time
 * before then is enough. If no listener is set, the result is dropped.
 */
package app.loader;

import android.content.Context;

import com.obdarel.filemanager.model.FileInfo;

import java.util.List;

public class FileListLoader implements FileListTask.Listener {

    public int category = -1;
    public Listener listener;

    public interface Listener {
        void onFileListLoaded(List<FileInfo> result);
    }

    public FileListLoader(int category) {
        this.category = category;
    }

    public void startLoad(Context context) {
        FileListTask task = new FileListTask(context, this);
        task.host(context);
        task.setTag(String.valueOf(category));
        task.priority(Integer.MAX_VALUE);
        task.execute(category);
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    public void onFileListLoaded(List<FileInfo> result) {
        if (listener != null) {
            listener.onFileListLoaded(result);
        }
    }
}
