/*
 * Home screen that shows storage usage rows and a grid of categories. initView binds the views and
 * gives the adapter a starting cursor built from a new CategoryCounts; the presenter later swaps
 * in cursors through onCursorLoaded and pushes storage figures through the two update methods. The
 * presenter is started in onCreate. On each resume it refreshes and registers observers, but only
 * when storage permission is held, and on pause it unregisters them. Taps on category cells or
 * storage rows open FilesActivity or other screens, with extras chosen per item.
 */
package app.category.ui;

import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.base.BaseFragment;
import app.browse.CategoryPresenter;
import app.browse.CategoryView;
import app.browse.StoragePresenterImpl;
import app.files.adapter.CategoryAdapter;
import app.files.adapter.ItemClickListener;
import app.filemanager.util.CommonUtils;
import app.filemanager.util.DataHubReporter;
import app.filemanager.util.WebTransportIntentFactory;
import app.loader.CategoryCounts;
import app.loader.FileCursorUtils;

import com.obdarel.filemanager.model.StorageInfo;
import com.obdarel.filemanager.ui.FilesActivity;
import com.obdarel.filemanager.ui.StorageAnalysisActivity;
import com.tcl.tct.filemanager.R;

public class CategoryFragment extends BaseFragment<CategoryPresenter> implements CategoryView,
        View.OnClickListener, ItemClickListener {
    public CategoryAdapter adapter;
    public RecyclerView recyclerView;
    public TextView phoneUsedInfo;
    public TextView sdUsedInfo;
    public TextView externalUsedInfo;
    public View rootView2;
    public View phoneProgressBar;
    public View sdProgressBar;
    public View externalProgressBar;
    /**
     * Number of columns in the category grid, recomputed by updateSpanCount; it is 4 until the
     * first call.
     */
    public int spanCount = 4;

    @Override
    public void initView(View rootView, Bundle savedInstanceState) {
        rootView2 = rootView;
        recyclerView = (RecyclerView) rootView.findViewById(R.id.category_rv);
        phoneUsedInfo = (TextView) rootView.findViewById(R.id.phone_used_info_tv);
        sdUsedInfo = (TextView) rootView.findViewById(R.id.sd_used_info_tv);
        externalUsedInfo = (TextView) rootView.findViewById(R.id.external_used_info_tv);
        phoneProgressBar = rootView.findViewById(R.id.phone_progressBar);
        sdProgressBar = rootView.findViewById(R.id.sd_progressBar);
        externalProgressBar = rootView.findViewById(R.id.external_progressBar);
        rootView.findViewById(R.id.phone_storage_container).setOnClickListener(this);
        rootView.findViewById(R.id.sd_storage_container).setOnClickListener(this);
        rootView.findViewById(R.id.external_storage_container).setOnClickListener(this);
        rootView.findViewById(R.id.categoty_storage_analysis).setOnClickListener(this);
        // The layout manager is set before the adapter is attached. The starting cursor means the
        // adapter has data before the presenter delivers its own.
        updateSpanCount();
        adapter = new CategoryAdapter(context, this);
        recyclerView.setAdapter(adapter);
        Cursor cursor = FileCursorUtils.buildCategoryCursor(new CategoryCounts(),context);
        adapter.changeCursor(cursor);

        updateRecyclerHeight();

    }

    @Override
    public void updatePhoneStorage(StorageInfo storageInfo) {

        // Progress is used divided by total as a percent, cut down to a whole number: 3 of 8 units
        // gives 37.5, shown as 37.
        phoneUsedInfo.setText(storageInfo.getPhoneUsedSpaceStr() + "/" + storageInfo.getPhoneTotalSpaceStr());
        ((ProgressBar) phoneProgressBar).setProgress((int) ((double) storageInfo.getPhoneUsedSpace() / storageInfo.getPhoneTotalSpace() * 100));
    }

    @Override
    public void updateSdAndOtgStorage(StorageInfo storageInfo) {

        sdUsedInfo.setText(storageInfo.getSdUsedSpaceStr() + "/" + storageInfo.getSdTotalSpaceStr());
        externalUsedInfo.setText(storageInfo.getOtgUsedSpaceStr() + "/" + storageInfo.getOtgTotalSpaceStr());
        ((ProgressBar) sdProgressBar).setProgress((int) ((double) storageInfo.getSdUsedSpace() / storageInfo.getSdTotalSpace() * 100));
        ((ProgressBar) externalProgressBar).setProgress((int) ((double) storageInfo.getOtgUsedSpace() / storageInfo.getOtgTotalSpace() * 100));
        // SD and OTG rows are hidden when not mounted, although their text and progress were
        // already set above.
        rootView2.findViewById(R.id.sd_storage_container).setVisibility(storageInfo.isSDMounted() ? View.VISIBLE : View.GONE);
        rootView2.findViewById(R.id.external_storage_container).setVisibility(storageInfo.isOTGMounted() ? View.VISIBLE : View.GONE);

    }

    @Override
    public int getLayoutId() {
        return R.layout.fragment_category;
    }

    @Override
    public void onCursorLoaded(Cursor cursor) {
        adapter.changeCursor(cursor);
    }

    @Override
    public void onItemClick(int itemType, int position) {
        // Rapid repeat taps are dropped. A loader_id of 8 or less opens FilesActivity for that
        // category, with fragment type 4 for id 0 and 1 for the others. Higher ids open the PC
        // transfer screen unless the device does not support it, and only when an intent could be
        // built.
        if (CommonUtils.isRapidRepeat()) {
            return;
        }

        Cursor cursor = (Cursor) adapter.getItem(position);
        int loaderId = cursor.getInt(cursor.getColumnIndex("loader_id"));
        if (loaderId <= 8) {
            Intent intent = new Intent(context, FilesActivity.class);
            intent.putExtra("categoryFilesLoadTag", loaderId);
            if (0 == loaderId) {
                intent.putExtra("paramsFragmentType", 4);
            } else {
                intent.putExtra("paramsFragmentType", 1);
            }

            startActivity(intent);
        } else {
            if (CommonUtils.isPcTransferUnsupported(context)) {
                return;
            }

            Intent transferIntent = (new WebTransportIntentFactory()).createWebTransportIntent(this.getContext());
            if (transferIntent != null) {
                DataHubReporter.getInstance(this.getContext()).recordTransferEvent(1, "FM_Enter_PC");
                startActivity(transferIntent);
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Storage analysis opens its own activity and returns at once. Each storage row opens
        // FilesActivity in fragment type 2 with SURFINGTAG -100, -101 or -102. An unmatched id
        // leaves intent null, so nothing starts.
        if (CommonUtils.isRapidRepeat()) {
            return;
        }
        Intent intent = null;
        switch (v.getId()) {
            case R.id.categoty_storage_analysis:
                DataHubReporter.getInstance(this.getContext()).recordTransferEvent(1, "FM_Storage_Analysis");
                startActivity(new Intent(context, StorageAnalysisActivity.class));
                return;
            case R.id.external_storage_container:
                intent = new Intent(context, FilesActivity.class);
                intent.putExtra("SURFINGTAG", -102);
                intent.putExtra("paramsFragmentType", 2);
                break;
            case R.id.sd_storage_container:
                DataHubReporter.getInstance(this.getContext()).recordTransferEvent(1, "FM_Enter_SDCard_Storage");
                intent = new Intent(context, FilesActivity.class);
                intent.putExtra("SURFINGTAG", -101);
                intent.putExtra("paramsFragmentType", 2);
                break;
            case R.id.phone_storage_container:
                DataHubReporter.getInstance(this.getContext()).recordTransferEvent(1, "FM_Enter_Inner_Storage");
                intent = new Intent(context, FilesActivity.class);
                intent.putExtra("SURFINGTAG", -100);
                intent.putExtra("paramsFragmentType", 2);
                break;
        }

        if (null != intent) {
            startActivity(intent);
        }
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The span count is recomputed before the height, and both depend on the new orientation.
        updateSpanCount();
        updateRecyclerHeight();
    }

    @NonNull
    @Override
    public CategoryPresenter createPresenter() {
        return new StoragePresenterImpl();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The presenter starts once per instance, ahead of the observer registration in onResume.
        this.getPresenter().start();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with registerObservers in onResume. It is called even when onResume skipped
        // registration for lack of permission.
        this.getPresenter().unregisterObservers();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Without storage permission nothing is refreshed, registered or preloaded.
        if (CommonUtils.hasStoragePermissions(this.context)) {
            this.getPresenter().refreshStorageInfo();
            this.getPresenter().registerObservers();
            this.getPresenter().preloadCategoryData();
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Becoming visible refreshes storage and preloads category data. Unlike onResume, it does
        // not check permission or register observers.
        if (isVisibleToUser) {
            this.getPresenter().refreshStorageInfo();
            this.getPresenter().preloadCategoryData();
        }
    }

    public void updateRecyclerHeight() {
        if (null == recyclerView) {
            return;
        }

        // The RecyclerView must sit in a LinearLayout. Its height is 300 dp in portrait and 204 dp
        // in landscape.
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) recyclerView.getLayoutParams();
        if (CommonUtils.isPortrait(context)) {
            params.height = CommonUtils.dpToPx(context, 300.0F);
        } else {
            params.height = CommonUtils.dpToPx(context, 204.0F);
        }
    }


    public void updateSpanCount() {
        // Tablets get 5 columns in portrait and 8 in landscape, or 6 in landscape multi-window.
        // Other devices get 4 in portrait and 5 in landscape. Each call installs a new
        // GridLayoutManager, so recyclerView must already be bound.
        if (CommonUtils.isTabletChannel(context)) {
            if (CommonUtils.isPortrait(context)) {
                spanCount = 5;
            } else {
                spanCount = 8;
                if (getActivity() != null && getActivity().isInMultiWindowMode()) {
                    spanCount = 6;
                }
            }
        } else {
            if (CommonUtils.isPortrait(context)) {
                spanCount = 4;
            } else {
                spanCount = 5;
            }
        }

        GridLayoutManager gridLayoutManager = new GridLayoutManager(context, spanCount);
        recyclerView.setLayoutManager(gridLayoutManager);
    }

}
