/*
 * Keeps one FileObserver per watched path in a concurrent map and forwards all their events to one
 * shared Listener. watch() creates and starts an observer for a path not yet in the map. stopAll()
 * stops every observer and empties the map, after which the same paths can be watched again.
 */
package app.media.observer;

import android.os.FileObserver;

import androidx.annotation.Nullable;

import java.util.concurrent.ConcurrentHashMap;

public class FileWatcher {
    public final ConcurrentHashMap<String, FileObserver> watchers = new ConcurrentHashMap<>();
    public Listener listener;

    public void stopAll() {
        for (String key : watchers.keySet()) {
            FileObserver observer = watchers.get(key);
            if (observer != null) {
                observer.stopWatching();
            }
        }
        watchers.clear();
    }

    public void watch(String path) {
        // A path already in the map is left as is, so repeated watch calls for it create no second
        // observer.
        if (watchers.containsKey(path)) {
            return;
        }
        FileObserver observer = new PathObserver(path);
        observer.startWatching();
        watchers.put(path, observer);
    }

    public void setListener(@Nullable Listener l) {
        listener = l;
    }

    public interface Listener {
        void onFileEvent(int event, String paths);
    }

    public class PathObserver extends FileObserver {
        public String path;
        public PathObserver(String path) {
            // The mask covers finished writes, moves in and out, creation, deletion, and deletion
            // or move of the watched path itself.
            this(path, FileObserver.CLOSE_WRITE | FileObserver.MOVED_FROM | FileObserver.MOVED_TO
                    | FileObserver.CREATE | FileObserver.DELETE | FileObserver.DELETE_SELF | FileObserver.MOVE_SELF);
            this.path = path;
        }

        public PathObserver(String path, int mask) {
            super(path, mask);
        }

        @Override
        public void onEvent(int event, @Nullable String fName) {
            // Masking with ALL_EVENTS drops any extra flag bits, so only the event type reaches
            // the listener; events that carry no file name are not forwarded.
            int cmd = (event & FileObserver.ALL_EVENTS);
            // Reports the watched directory, not the changed file
            if (listener != null && fName != null) {
                listener.onFileEvent(cmd, path);
            }
        }
    }

}
