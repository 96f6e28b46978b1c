/*
 * Shows a storage analysis screen: StorageAnalysisModel produces a list of AnalysisInfo entries,
 * and each one is rendered as an AnalysisItemView in a container. Loading starts in initViews and
 * runs again whenever storage changes. A delayed handler message shows the progress bar only if
 * results take longer than 800 ms. Arriving results hide the bar and cancel any pending message.
 * The handler holds the activity weakly, and its pending messages are dropped in onPause.
 */
package com.obdarel.filemanager.ui;

import android.app.Application;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.core.content.ContextCompat;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import app.EventKeys;
import app.LiveDataBus;
import app.filemanager.util.CommonUtils;

import com.obdarel.filemanager.base.BaseActivity;
import com.obdarel.filemanager.model.AnalysisInfo;
import com.obdarel.filemanager.model.StorageAnalysisModel;
import com.obdarel.filemanager.widget.AnalysisItemView;
import com.ralsalia.ui.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class StorageAnalysisActivity extends BaseActivity {

    public LinearLayout analysisContainer;
    public ProgressBar loadingView;
    public StorageAnalysisModel analysisModel;
    /**
     * Created along with the activity itself, so it already exists when initViews starts the first
     * load.
     */
    public AnalysisHandler handler = new AnalysisHandler(this);
    public ImageView backButton;

    @Override
    public int getLayoutId() {
        return com.tcl.tct.filemanager.R.layout.activity_storage_analysis;
    }

    @Override
    public void initViews(Bundle savedInstanceState) {
        this.setStatusBarColor(R.color.tct_stander_bg_basic);
        this.applySystemUiFlags(true);
        // The model is made by calling the factory's create directly instead of going through a
        // ViewModelProvider store, so each activity instance gets its own model.
        analysisModel = ViewModelProvider.AndroidViewModelFactory.getInstance((Application)this.getApplicationContext()).create(StorageAnalysisModel.class);
        analysisModel.getAnalysisLiveData().observe(this, new Observer<ArrayList<AnalysisInfo>>() {
            @Override
            public void onChanged(ArrayList<AnalysisInfo> analysisInfos) {
                loadingView.setVisibility(View.GONE);
                handler.removeCallbacksAndMessages(null);
                // A null or empty result only hides the loader and keeps whatever rows were
                // already shown; a non-empty one replaces them all.
                if (analysisInfos != null && analysisInfos.size() > 0) {
                    analysisContainer.removeAllViews();
                    for (AnalysisInfo item : analysisInfos) {
                        AnalysisItemView itemView = new AnalysisItemView(StorageAnalysisActivity.this, item);
                        analysisContainer.addView(itemView);
                    }
                }
            }
        });
        loadAnalysisData();
        LiveDataBus.get(EventKeys.STORAGE_CHANGED, Integer.class).observe(this, new Observer<Integer>() {
            @Override
            public void onChanged(Integer integer) {
                loadAnalysisData();
            }
        });
    }

    @Override
    public void initData() {
        analysisContainer = (LinearLayout) findViewById(com.tcl.tct.filemanager.R.id.analysis_bottom_container);
        loadingView = (ProgressBar)findViewById(com.tcl.tct.filemanager.R.id.analysis_loadingView);
        backButton = (ImageView)findViewById(com.tcl.tct.filemanager.R.id.iv_analysis_back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        if (CommonUtils.isRtlLayout(StorageAnalysisActivity.this)) {
            Drawable drawable = ContextCompat.getDrawable(StorageAnalysisActivity.this, com.tcl.tct.filemanager.R.drawable.ic_actionbar_back);
            if (drawable != null) {
                drawable.setAutoMirrored(true);
                backButton.setImageDrawable(drawable);
            }
        }
    }

    public final void loadAnalysisData() {
        analysisModel.refreshData(this);
        // Cancels any earlier pending message first, so repeated loads keep a single 800 ms timer.
        handler.removeCallbacksAndMessages(null);
        // Show the loading view only if the data takes longer than 800 ms
        handler.sendEmptyMessageDelayed(1, 800L);
    }

    @Override
    public void onPermissionsGranted() {
    }

    @Override
    public void onPause() {
        super.onPause();
        // Keeps a pending loader message from firing while the activity is not in the foreground;
        // results arriving later still hide the loader.
        handler.removeCallbacksAndMessages(null);
    }

    public static class AnalysisHandler extends Handler {

        /**
         * Weak so that a queued message does not keep a finished activity in memory; handleMessage
         * does nothing once the reference is cleared.
         */
        public WeakReference<StorageAnalysisActivity> activityRef;

        public AnalysisHandler(StorageAnalysisActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message message) {
            super.handleMessage(message);
            if (activityRef.get() != null) {
                StorageAnalysisActivity activity = activityRef.get();
                // Message 1 is the one sent by loadAnalysisData; other codes are ignored.
                if (message.what == 1) {
                    activity.loadingView.setVisibility(View.VISIBLE);
                }
            }
        }
    }
}
