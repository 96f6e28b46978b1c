/*
 * Lists recently used files and keeps the list up to date. The presenter is started in onCreate,
 * and initView observes its LiveData of recent paths, passing each update to the adapter.
 * Pull-to-refresh and onResume both ask MediaScannerConnection to scan the external storage root
 * and then call presenter refresh. Watching starts in onResume only when storage permission is
 * granted and stops in onPause.
 */
package app.category.ui;

import android.content.res.Configuration;
import android.media.MediaScannerConnection;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.Observer;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.base.BaseFragment;
import app.browse.RecentPresenter;
import app.browse.RecentPresenterImpl;
import app.browse.RecentView;
import app.files.adapter.RecentAdapter;
import app.filemanager.util.CommonUtils;
import app.filemanager.util.DataHubReporter;
import app.filemanager.util.Logger;
import ui.list.RefreshListener;

import com.obdarel.filemanager.widget.PullToRefreshRecyclerView;
import com.tcl.tct.filemanager.R;

import java.util.List;

/**
 * Recents fragment
 */
public class RecentsFragment extends BaseFragment<RecentPresenter>
    implements RecentView {

    public PullToRefreshRecyclerView listView;

    /**
     * Set by pull-to-refresh and cleared by the next path update, which also stops the refresh
     * spinner.
     */
    public boolean refreshPending = false;

    public RecentAdapter adapter;

    @Override
    @NonNull
    public RecentPresenter createPresenter() {
        return new RecentPresenterImpl();
    }

    @Override
    public int getLayoutId() {
        return R.layout.fragment_recents;
    }

    @Override
    public void initView(View view, Bundle savedInstanceState) {
        listView = (PullToRefreshRecyclerView) view.findViewById(R.id.list_view);
        listView.setLayoutManager(new LinearLayoutManager(getActivity()));
        RecyclerView.RecycledViewPool pool = new RecyclerView.RecycledViewPool();
        adapter = new RecentAdapter(getContext());
        if (getActivity() != null) {
            // Edit mode is on exactly when the activity is in multi-window mode.
            adapter.setEditMode(getActivity().isInMultiWindowMode());
        }
        listView.setAdapter(adapter);
        listView.setOnRefreshListener(new RefreshListener() {

            @Override
            public void onRefresh() {
                refreshPending = true;
                String EXTERNAL_STORAGE_DIRECTORY = Environment.getExternalStorageDirectory()
                    .toString();
                String[] scanDir = {EXTERNAL_STORAGE_DIRECTORY};
                // The scan is started without MIME types or a completion callback, and refresh is
                // called at once without waiting for it.
                MediaScannerConnection.scanFile(context, scanDir, null, null);

                getPresenter().refresh();
            }
        });
        // Observed with this fragment as lifecycle owner, so updates stop when it is destroyed.
        getPresenter().getRecentPaths().observe(this, new Observer<List<String>>() {
            @Override
            public void onChanged(@Nullable List<String> recentPaths) {
                Logger.error("recent changed file loaded");
                // Only updates that follow a pull-to-refresh stop the spinner; updates from
                // watching or onResume leave it alone.
                if (refreshPending) {
                    listView.stopRefresh();
                    refreshPending = false;
                }
                adapter.loadRecentFiles(recentPaths);
            }
        });

    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getPresenter().start();
    }

    @Override
    public void onMultiWindowModeChanged(boolean isInMultiWindowMode) {
        super.onMultiWindowModeChanged(isInMultiWindowMode);

    }

    @Override
    public void onResume() {
        super.onResume();

        DataHubReporter.getInstance(getContext()).recordTransferEvent(1, "FM_Enter_Recents");

        // Without storage permission neither scanning, refreshing nor watching starts.
        if (CommonUtils.hasStoragePermissions(context)) {
            String EXTERNAL_STORAGE_DIRECTORY = Environment.getExternalStorageDirectory()
                .toString();
            String[] scanDir = {EXTERNAL_STORAGE_DIRECTORY};
            MediaScannerConnection.scanFile(context, scanDir, null, null);

            getPresenter().refresh();
            getPresenter().startWatching();
        }
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Reloads the list after a configuration change, but only with storage permission.
        if (CommonUtils.hasStoragePermissions(context)) {
            getPresenter().refresh();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with startWatching in onResume.
        getPresenter().stopWatching();
    }
}
