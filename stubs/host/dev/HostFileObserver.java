/*
 * Host emulation, not app code: on a device, FileObserver on a folder that does not exist watches
 * nothing; Robolectric's FileObserver throws instead. This shadow skips the missing folders.
 * Robolectric's FileObserver also opens an inotify instance for each observer and never frees it;
 * on a device an observer that stops watching frees its watches, so this shadow ends its watcher
 * thread and frees the instance then.
 */
package dev;

import android.os.FileObserver;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowFileObserver;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.nio.file.WatchService;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

@Implements(FileObserver.class)
public class HostFileObserver extends ShadowFileObserver {

    private List<File> files;
    // The watcher thread that Robolectric starts joins this group, so stopWatching can end it.
    private final ThreadGroup watcherThreads = new ThreadGroup("FileObserver");

    @Override
    @Implementation
    protected void __constructor__(List<File> files, int mask) {
        this.files = files;
        super.__constructor__(files, mask);
    }

    @Override
    @Implementation
    protected void startWatching() throws IOException {
        for (File file : files) {
            if (!file.exists()) {
                return;
            }
        }
        FutureTask<Void> start = new FutureTask<>(() -> {
            super.startWatching();
            return null;
        });
        new Thread(watcherThreads, start).start();
        try {
            start.get();
        } catch (InterruptedException | ExecutionException e) {
            throw new IOException(e);
        }
    }

    @Override
    @Implementation
    protected void stopWatching() {
        super.stopWatching();
        watcherThreads.interrupt();
        Thread[] threads = new Thread[watcherThreads.activeCount()];
        try {
            for (int i = watcherThreads.enumerate(threads) - 1; i >= 0; i--) {
                threads[i].join();
            }
            ((WatchService) ReflectionHelpers.getField(this, "watchService")).close();
        } catch (InterruptedException | IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
