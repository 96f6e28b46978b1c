/*
 * Collects per-category item counts and republishes them as one category cursor. init stores the
 * activity through a weak reference, the listener and a fresh CategoryCounts. startCounting then
 * launches one ItemCountTask per entry in indices, and each task reports back through
 * onCountLoaded, which writes its count into the shared CategoryCounts and rebuilds the whole
 * cursor for the listener. init has to run before startCounting, because the tasks and the
 * callback both use the fields it sets.
 */
package app.loader;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;

import androidx.appcompat.app.AppCompatActivity;

import java.lang.ref.WeakReference;

public class CategoryCursorLoader implements ItemCountTask.Listener {

    public static final int INDEX_PICTURES = 0;
    public static final int INDEX_VIDEOS = 1;
    public static final int INDEX_AUDIO = 2;
    public static final int INDEX_DOWNLOAD = 3;
    public static final int INDEX_ARCHIVES = 4;
    public static final int INDEX_INSTALLERS = 5;
    public static final int INDEX_BLUETOOTH = 6;
    public static final int INDEX_DOCUMENTS = 7;
    public static final int INDEX_FAVORITES = 8;
    public static final int INDEX_PC = 9;
    /**
     * Favorites and PC are not in this list, so only these eight categories are counted; their
     * cursor rows use fixed values set in buildCategoryCursor.
     */
    public int[] indices = new int[] { INDEX_PICTURES, INDEX_VIDEOS, INDEX_AUDIO, INDEX_DOWNLOAD, INDEX_ARCHIVES, INDEX_INSTALLERS, INDEX_BLUETOOTH, INDEX_DOCUMENTS };

    public WeakReference<Context> activityRef;
    public StorageListener callback;
    public CategoryCounts state;

    public interface StorageListener {
        void onCursorLoaded(Cursor cursor);
    }

    /**
     * Every result builds and delivers a complete new cursor, even for an index the switch
     * ignores. One startCounting run therefore delivers eight cursors, each holding every count
     * that has arrived so far.
     */
    @Override
    public void onCountLoaded(int index, int count) {
        switch (index) {
            case INDEX_PICTURES:
                state.imagesCount = count;
                break;
            case INDEX_VIDEOS:
                state.videoCount = count;
                break;
            case INDEX_AUDIO:
                state.audioCount = count;
                break;
            case INDEX_DOWNLOAD:
                state.downloadCount = count;
                break;
            case INDEX_ARCHIVES:
                state.archivesCount = count;
                break;
            case INDEX_INSTALLERS:
                state.installersCount = count;
                break;
            case INDEX_BLUETOOTH:
                state.bluetoothCount = count;
                break;
            case INDEX_DOCUMENTS:
                state.documentsCount = count;
                break;
            default:
                break;
        }
        MatrixCursor cursor = FileCursorUtils.buildCategoryCursor(state, activityRef.get());
        callback.onCursorLoaded(cursor);
    }

    public void startCounting() {
        for (int i : indices) {
            ItemCountTask task = new ItemCountTask(activityRef.get(), this);
            task.host(activityRef.get());
            task.setTag(String.valueOf(i));
            task.priority(Integer.MAX_VALUE);
            task.execute(i);
        }
    }

    public void init(AppCompatActivity activity, StorageListener callback) {
        this.activityRef = new WeakReference<>(activity);
        this.callback = callback;
        this.state = new CategoryCounts();
    }
}
