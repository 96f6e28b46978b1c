/*
 * Supplies recent file paths to a RecentView through a RecentDataModel and refreshes that model
 * when a MediaWatcher reports a change. start() must run first, because it stores the view's
 * context and creates the data model that getRecentPaths and refresh then use.
 */
package app.browse;

import android.app.Application;
import android.content.Context;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.ViewModelProvider;

import app.base.ViewPresenter;
import app.filemanager.util.Logger;
import app.media.observer.MediaWatcher;

import com.obdarel.filemanager.model.RecentDataModel;

import java.util.List;

public class RecentPresenterImpl extends ViewPresenter<RecentView> implements RecentPresenter {

    public Context context;
    public RecentDataModel dataModel;
    public MediaWatcher changeObserver;

    @Override
    public void startWatching() {
        // Needs the context set by start(), and creates at most one watcher, so a second call
        // while already watching does nothing.
        if (context != null && changeObserver == null) {
            changeObserver = new MediaWatcher();
            changeObserver.start();
            changeObserver.setListener(new MediaWatcher.ChangeListener() {
                @Override
                public void onChange() {
                    // Changes that arrive after the view is gone are ignored instead of refreshing
                    // the model.
                    if (hasView() && getView() != null && getView().getContext() != null) {
                        Logger.error("recent file change");
                        refresh();
                    }
                }
            });
        }
    }

    @Override
    public void stopWatching() {
        if (changeObserver != null) {
            changeObserver.stop();
            // Clearing the field lets a later startWatching call create a new watcher.
            changeObserver = null;
        }
    }

    @Override
    public void refresh() {
        dataModel.refresh();
    }

    @Override
    public LiveData<List<String>> getRecentPaths() {
        return dataModel.getLiveData((Application) context.getApplicationContext());
    }

    @Override
    public void start() {
        super.start();
        context = getView().getContext();
        dataModel = ViewModelProvider
                .AndroidViewModelFactory.getInstance((Application) context.getApplicationContext())
                .create(RecentDataModel.class);
    }
}
