/*
 * Holds album-list LiveData for a screen and refreshes it through a background album load task.
 * getAlbumLiveData must run before refreshData, because it stores the context and creates the
 * LiveData that refreshData uses.
 */
package com.obdarel.filemanager.model;

import android.content.Context;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import app.fileops.AlbumLoadTask;

import com.obdarel.filemanager.task.UITask;

import java.util.ArrayList;

public class AlbumDataModel extends ViewModel {
    public Context mContext;
    public MutableLiveData<ArrayList<AlbumInfo>> albumData;

    public LiveData<ArrayList<AlbumInfo>> getAlbumLiveData(Context mContext) {
        this.mContext = mContext;
        if (albumData == null) {
            albumData = new MutableLiveData<>();
        }
        return albumData;
    }

    public void refreshData() {
        UITask<Void, Void, ArrayList<AlbumInfo>> task = new AlbumLoadTask(mContext, new AlbumLoadTask.AlbumLoadListener() {
            @Override
            public void onAlbumDataLoaded(ArrayList<AlbumInfo> albums) {
                // postValue can be called from any thread and delivers on the main thread. If
                // several values are posted before delivery, observers get only the last one.
                albumData.postValue(albums);
            }
        });
        task.host(mContext);
        task.setTag("queryAlbumData");
        // Runs the load at the highest int priority.
        task.priority(Integer.MAX_VALUE);
        task.execute();
    }
}
