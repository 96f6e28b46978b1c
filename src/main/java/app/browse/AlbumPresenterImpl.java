/*
 * Presents the albums tab. start takes the view's context and builds an AlbumDataModel; resume
 * starts a MediaWatcher whose changes reload the albums while a view with a context is attached;
 * pause stops it. start must run first, since getAlbumsLiveData and refresh use the model.
 */
package app.browse;

import android.app.Application;
import android.content.Context;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.ViewModelProvider;

import app.base.ViewPresenter;
import app.media.observer.MediaWatcher;

import com.obdarel.filemanager.model.AlbumDataModel;
import com.obdarel.filemanager.model.AlbumInfo;

import java.util.ArrayList;

public class AlbumPresenterImpl extends ViewPresenter<AlbumView> implements AlbumPresenter {

    public Context context;
    public AlbumDataModel dataModel;
    public MediaWatcher changeObserver;

    @Override
    public void resume() {
        // Before start the context is null and nothing happens; an existing watcher is kept, so
        // repeated resumes make only one.
        if (context != null && changeObserver == null) {
            changeObserver = new MediaWatcher();
            changeObserver.start();
            changeObserver.setListener(new MediaWatcher.ChangeListener() {
                @Override
                public void onChange() {
                    if (hasView() && getView().getContext() != null) {
                        refresh();
                    }
                }
            });
        }
    }

    @Override
    public void pause() {
        if (changeObserver != null) {
            changeObserver.stop();
            // Cleared so that the next resume starts a new watcher.
            changeObserver = null;
        }
    }

    @Override
    public void refresh() {
        dataModel.refreshData();
    }

    @Override
    public LiveData<ArrayList<AlbumInfo>> getAlbumsLiveData() {
        // Valid only after start(), which sets both context and dataModel.
        return dataModel.getAlbumLiveData(context);
    }

    @Override
    public void start() {
        super.start();
        context = getView().getContext();
        // The factory's create builds a new instance rather than one kept in a ViewModelStore, so
        // each start gets a fresh model.
        dataModel = ViewModelProvider
                .AndroidViewModelFactory.getInstance((Application) context.getApplicationContext())
                .create(AlbumDataModel.class);
    }
}
