/*
 * Declares a presenter that watches for media changes and exposes recent paths as LiveData.
 */
package app.browse;

import androidx.lifecycle.LiveData;

import app.base.Presenter;

import java.util.List;

public interface RecentPresenter extends Presenter<RecentView> {
    void startWatching();

    void stopWatching();

    void refresh();

    LiveData<List<String>> getRecentPaths();
}
