package app.browse;

import androidx.lifecycle.LiveData;

import app.base.Presenter;

import com.obdarel.filemanager.model.AlbumInfo;

import java.util.ArrayList;

/**
 * resume and pause watch the media store while the albums tab is shown; refresh reloads the albums.
 */
public interface AlbumPresenter extends Presenter<AlbumView> {
    LiveData<ArrayList<AlbumInfo>> getAlbumsLiveData();

    void pause();

    void resume();

    void refresh();
}
