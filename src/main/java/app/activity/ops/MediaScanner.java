package app.activity.ops;

import java.util.ArrayList;
import java.util.List;

import app.activity.MediaStoreHelper;

/**
 * Collects the paths that a file operation removed, then drops their rows from the media index.
 */
public class MediaScanner {

    public final MediaStoreHelper mediaNotifier;
    public final List<String> paths = new ArrayList<>();

    public MediaScanner(MediaStoreHelper mediaNotifier) {
        this.mediaNotifier = mediaNotifier;
    }

    public void scan(String path) {
        paths.add(path);
    }

    public void finish() {
        mediaNotifier.deleteMediaFiles(paths);
        paths.clear();
    }
}
