/*
 * Content changes reach MediaObserver on a dedicated HandlerThread. File events in the watched
 * download directories either call that same observer directly or go to FileUtils.scanPath. The
 * listener field is read at each change, so setListener may be called before or after start().
 * Each start() call creates a new thread, observer and FileWatcher, replacing the references from
 * any earlier call.
 */
package app.media.observer;

import android.content.Context;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.provider.MediaStore;
import android.text.TextUtils;

import app.filemanager.util.FileUtils;

import com.obdarel.filemanager.FileManagerApplication;

/**
 * Watches MediaStore content URIs on its own thread and a fixed set of download directories, and
 * turns every change into one no-argument ChangeListener call. start() registers everything and
 * stop() releases it.
 */
public class MediaWatcher {

    /**
     * Four directory paths are built from the external storage root when the class loads; start()
     * watches three of them.
     */
    public static final String qqDownloadDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data/com.tencent.android.qqdownloader/files/tassistant/apk/";
    public static final String wandoujiaDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/wandoujia/downloader/apk";
    public static final String podcastDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data/com.google.android.googlequicksearchbox/files/Podcasts/Downloads";
    public static final String velourDir = Environment.getExternalStorageDirectory().getAbsolutePath() +
            "/data/user/0/com.google.android.googlequicksearchbox/filesvelour/feature_data/wernicke_player/downloaded_episodes";

    public HandlerThread thread;
    public Handler handler;
    public MediaObserver observer = null;
    public FileWatcher fileWatcher;
    public Context context = FileManagerApplication.getInstance();
    public ChangeListener listener;

    public MediaWatcher() {
    }

    public void start() {
        // The handler built on this thread is passed to MediaObserver, so content notifications
        // run their onChange here rather than on the caller's thread.
        thread = new HandlerThread("media observer thread", 1);
        thread.start();
        handler = new Handler(thread.getLooper());
        observer = new MediaObserver(handler);
        // Each registration uses notifyForDescendants true, so changes below the URI also arrive.
        // All five share one observer, so the single unregister call in stop() removes every
        // registration.
        context.getContentResolver().registerContentObserver(MediaStore.Files.getContentUri("external"),
                true, observer);
        context.getContentResolver().registerContentObserver(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                true, observer);
        context.getContentResolver().registerContentObserver(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                true, observer);
        context.getContentResolver().registerContentObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                true, observer);
        context.getContentResolver().registerContentObserver(Uri.parse("content://media/external/object"),
                true,
                observer);

        // wandoujiaDir is scanned once when watching starts, in addition to being watched.
        FileUtils.scanPath(context, wandoujiaDir);

        fileWatcher = new FileWatcher();
        fileWatcher.setListener(new FileWatcher.Listener() {
            @Override
            public void onFileEvent(int event, String paths) {
                if (!TextUtils.isEmpty(paths)) {
                    // Changes in these directories are reported as a media change instead of being scanned
                    if (paths.contains(qqDownloadDir) || paths.contains(podcastDir)) {
                        // Copying the field to a local means a stop() that clears observer between
                        // the check and the call cannot cause a null dereference.
                        MediaObserver current = observer;
                        if (current != null) {
                            // This calls onChange directly on the thread delivering the file
                            // event, not through the handler, so the listener runs on that thread.
                            current.onChange(true, null);
                        }
                        return;
                    }
                    // Any other event with a non-empty path passes the watched directory, not the
                    // changed file, to FileUtils.scanPath.
                    FileUtils.scanPath(context, paths);
                }
            }
        });
        fileWatcher.watch(qqDownloadDir);
        fileWatcher.watch(wandoujiaDir);
        fileWatcher.watch(podcastDir);
    }

    public void setListener(ChangeListener listener) {
        this.listener = listener;
    }

    /**
     * This may be called more than once, or before start(). Each part is guarded, and stopAll()
     * empties its map, so repeated calls do nothing.
     */
    public void stop() {
        if (observer != null) {
            context.getContentResolver().unregisterContentObserver(observer);
            observer = null;
            handler = null;
            // Quitting the looper ends the thread, and handler messages still pending are not
            // processed.
            thread.quit();
            thread = null;
        }

        if (fileWatcher != null) {
            fileWatcher.stopAll();
        }
    }

    public class MediaObserver extends ContentObserver {
        public MediaObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            // The selfChange flag and the URI are ignored: every notification becomes one listener
            // call, and nothing happens when no listener is set.
            if (listener != null) {
                listener.onChange();
            }
        }
    }

    public interface ChangeListener {
        public void onChange();
    }
}
