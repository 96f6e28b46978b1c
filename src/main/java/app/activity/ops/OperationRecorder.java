package app.activity.ops;

import java.util.ArrayList;
import java.util.List;

import app.activity.MediaStoreHelper;

/**
 * Collects the paths that a file operation wrote, then has the media scanner index them.
 */
public class OperationRecorder {

    public final MediaStoreHelper mediaNotifier;
    public final List<String> paths = new ArrayList<>();

    public OperationRecorder(MediaStoreHelper mediaNotifier) {
        this.mediaNotifier = mediaNotifier;
    }

    public void record(String path) {
        paths.add(path);
    }

    public void commit() {
        mediaNotifier.scanMediaFiles(paths);
        paths.clear();
    }
}
