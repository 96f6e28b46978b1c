/*
 * Shows albums in a grid, fed by the presenter's LiveData and, at view creation, by the album
 * cache in DataHolder. showAlbums is the one path that makes the list visible, hides the loading
 * spinner and clears any pending delayed message. onResume refreshes the presenter. If the adapter
 * has no albums yet, it posts a delayed message that AlbumHandler turns into a visible spinner,
 * and each album delivery or lifecycle exit cancels it. updateLayout rebuilds margins, columns and
 * spacing from MenuConstants, and tapping an album opens AlbumDetailsActivity with its path and
 * title.
 */
package app.category.ui;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.Observer;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.base.BaseFragment;
import app.browse.AlbumPresenter;
import app.browse.AlbumPresenterImpl;
import app.browse.AlbumView;
import app.files.adapter.AlbumAdapter;
import app.files.adapter.ItemClickListener;
import app.filemanager.util.CommonUtils;
import app.filemanager.util.MenuConstants;
import ui.list.SpacingItemDecoration;

import com.obdarel.filemanager.adapter.layoutmanager.PromiseGridLayoutManager;
import com.obdarel.filemanager.model.AlbumInfo;
import com.obdarel.filemanager.model.DataHolder;
import com.obdarel.filemanager.ui.AlbumDetailsActivity;
import com.tcl.tct.filemanager.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class CategoryAlbumFragment extends BaseFragment<AlbumPresenter> implements AlbumView, ItemClickListener {

    private RecyclerView recyclerView;
    private AlbumAdapter adapter;
    private GridLayoutManager layoutManager;
    private SpacingItemDecoration itemDecoration;
    private ProgressBar loadingView;
    /**
     * Created with the fragment instance, so it exists before any view. Its only message is the
     * delayed spinner request posted in onResume.
     */
    private AlbumHandler handler = new AlbumHandler(this);

    /**
     * Holds the fragment through a WeakReference, so a queued message does not keep the fragment
     * reachable. A message that arrives after the fragment is collected is dropped.
     */
    private static class AlbumHandler extends Handler {
        WeakReference<CategoryAlbumFragment> activityRef;

        AlbumHandler(CategoryAlbumFragment activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (activityRef.get() != null) {
                CategoryAlbumFragment ra = activityRef.get();
                // Message 1 is the one onResume posts with an 800 ms delay. Any other value is
                // ignored.
                if (msg.what == 1) {
                    ra.loadingView.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    @Override
    public int getLayoutId() {
        return R.layout.layout_album;
    }

    @NonNull
    @Override
    public AlbumPresenterImpl createPresenter() {
        return new AlbumPresenterImpl();
    }

    @Override
    public void initView(View view, Bundle savedInstanceState) {
        recyclerView = view.findViewById(R.id.category_album_rv);
        loadingView = view.findViewById(R.id.category_album_loadingView);
        updateLayout();
        recyclerView.setHasFixedSize(true);
        adapter = new AlbumAdapter(context, this);
        recyclerView.setAdapter(adapter);
        recyclerView.setItemAnimator(null);
        // Stays hidden until the first showAlbums call, so the user never sees an empty grid.
        recyclerView.setVisibility(View.GONE);
        // The fragment is the lifecycle owner, so LiveData delivers only while the fragment is at
        // least started and drops the observer on destroy.
        getPresenter().getAlbumsLiveData().observe(this, new Observer<ArrayList<AlbumInfo>>() {
            @Override
            public void onChanged(ArrayList<AlbumInfo> albumInfos) {
                showAlbums(albumInfos);
            }
        });
        // Cached albums fill the grid at once. A later LiveData delivery replaces them through the
        // same showAlbums path.
        if (DataHolder.getInstance().getAlbumCacheData() != null) {
            showAlbums(DataHolder.getInstance().getAlbumCacheData());
        }
    }

    @Override
    public void onItemClick(int categoryType, int position) {
        // Cancels a pending spinner message before leaving, so it cannot fire while the details
        // screen is in front.
        removePendingMessages();
        Intent intent = new Intent(context, AlbumDetailsActivity.class);
        // position indexes adapter.getAlbumList(), so it must be within that list's current
        // bounds.
        intent.putExtra("bundle_key_album_path", adapter.getAlbumList().get(position).getAlbumFilePath());
        intent.putExtra("bundle_key_album_title", adapter.getAlbumCoverName(position));
        context.startActivity(intent);
    }

    public void removePendingMessages() {
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * The order matters: the list is shown and the spinner hidden before pending messages are
     * cleared. Without the clearing, a message posted in onResume could show the spinner again
     * over albums that have already arrived.
     */
    public void showAlbums(List<AlbumInfo> albumInfos) {
        recyclerView.setVisibility(View.VISIBLE);
        loadingView.setVisibility(View.GONE);
        handler.removeCallbacksAndMessages(null);
        adapter.setAlbums(albumInfos);
        removePendingMessages();
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        updateLayout();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getPresenter().start();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onPause() {
        super.onPause();
        getPresenter().pause();
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onResume() {
        super.onResume();
        getPresenter().resume();
        getPresenter().refresh();
        handler.removeCallbacksAndMessages(null);
        // Example: resume at 0 ms with no album list. At 800 ms the spinner appears, unless
        // showAlbums runs first and removes the message.
        if (adapter == null || adapter.getAlbums() == null) {
            // Show the loading indicator if no albums have arrived after a short delay
            handler.sendEmptyMessageDelayed(1, 800L);
        }
    }

    /**
     * Rebuilds margins, grid and spacing from MenuConstants. It runs at view creation and on every
     * configuration change.
     */
    public void updateLayout() {
        // Recomputes MenuConstants for the current multi-window state before its values are read.
        // While the fragment is detached, the previous values are used.
        if (getActivity() != null) {
            CommonUtils.applyLayoutConstants(context, getActivity().isInMultiWindowMode());
        }
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) recyclerView.getLayoutParams();
        if (params != null) {
            params.setMarginStart(CommonUtils.dpToPx(context, MenuConstants.wideColumns));
            params.setMarginEnd(CommonUtils.dpToPx(context, MenuConstants.wideColumns));
            recyclerView.setLayoutParams(params);
        }
        // A new layout manager picks up the current MenuConstants.compactColumns.
        layoutManager = new PromiseGridLayoutManager(getActivity(), MenuConstants.compactColumns);
        // The lookup reads adapter only at layout time, so it works even though initView calls
        // updateLayout before creating the adapter. Rows of view type -1 take the whole row (4 of
        // 4 columns when compactColumns is 4). Every other row takes one cell.
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                return adapter.getItemViewType(position) == -1
                        ? layoutManager.getSpanCount() : 1;
            }
        });
        recyclerView.setLayoutManager(layoutManager);
        // The old decoration is removed first. Otherwise each configuration change would add
        // another spacing on top.
        if (itemDecoration != null) {
            recyclerView.removeItemDecoration(itemDecoration);
        }
        itemDecoration = new SpacingItemDecoration(CommonUtils.dpToPx(context, MenuConstants.narrowColumns));
        recyclerView.addItemDecoration(itemDecoration);
    }
}
