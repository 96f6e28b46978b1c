/*
 * Lets the user browse storage and pick one file, which is returned to the caller as the activity
 * result. The current directory is held in pickPath, which starts at the literal "root" for the
 * top level. A click on a directory moves into it. The back arrow or back key moves to the parent,
 * or back to "root" from a storage root. Each move asks FilePickerDataModel to refresh and
 * updatePathTitle to set the header. The data model is built lazily in onPreRefresh, which runs on
 * resume, on permission grant and on storage change; its LiveData list feeds FilePickerAdapter.
 * onItemClick and onBackPressed rely on that model already existing, and pickPath survives
 * recreation through the saved instance state.
 */
package com.obdarel.filemanager.ui;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.Observer;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.EventKeys;
import app.LiveDataBus;
import app.files.adapter.FilePickerAdapter;
import app.files.adapter.ItemClickListener;
import app.activity.StoragePaths;
import app.filemanager.util.CommonUtils;
import app.filemanager.util.FileUtils;
import app.filemanager.util.ToastHelper;

import com.obdarel.filemanager.base.BaseActivity;
import com.obdarel.filemanager.model.FileInfo;
import com.obdarel.filemanager.model.FilePickerDataModel;
import com.ralsalia.ui.R;

import java.io.File;
import java.util.List;

public class FilePickerActivity extends BaseActivity implements ItemClickListener {

    public RecyclerView listView;
    public FilePickerDataModel dataModel;
    public FilePickerAdapter fileAdapter;
    public TextView pathTitle;
    public ImageView backButton;
    public Button cancelButton;
    /**
     * Path of the directory being listed, or the literal "root" for the top level; it is compared
     * with equals in several places, so it is expected never to be null.
     */
    public String pickPath;
    /**
     * Read from the launching intent in initData and passed to the data model; when false, the
     * external device disconnect toast is also suppressed.
     */
    public boolean showOtg = true;
    /**
     * Set only when the launching intent's data path contains "audio"; passed to the data model
     * when it is created.
     */
    public boolean onlyShowAudio = false;
    public StoragePaths storageHelper;

    @Override
    public void onItemClick(int adapterId, int position) {
        if (fileAdapter != null) {
            fileAdapter.setSelectable(isInMultiWindowMode());
        }
        List<FileInfo> fileInfos = dataModel.getLiveData(getApplication()).getValue();
        FileInfo fileInfo = fileInfos.get(position);
        boolean isDirectory = fileInfo.isDirectory;
        // The header shows the clicked name in both branches; for a file the activity finishes
        // right after.
        pathTitle.setText(fileInfo.fileName);
        if (isDirectory) {
            pickPath = fileInfo.filePath;
            dataModel.refresh(pickPath);
        } else {
            Intent intent = new Intent();
            intent.setData(FileUtils.getFileUri(new File(fileInfo.filePath), fileInfo.mimeType));
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            setResult(RESULT_OK, intent);
            FilePickerActivity.this.finish();
        }
    }

    @Override
    public int getLayoutId() {
        return com.tcl.tct.filemanager.R.layout.activity_file_picker;
    }

    @Override
    public void initViews(Bundle savedInstanceState) {
        this.setStatusBarColor(R.color.tct_stander_bg_basic);
        this.applySystemUiFlags(true);
        storageHelper = StoragePaths.getInstance();
        storageHelper.init();
        if (savedInstanceState != null) {
            this.pickPath = savedInstanceState.getString("fm:pickscp");
            updatePathTitle(pickPath);
        }
    }

    @Override
    public void initData() {
        this.pickPath = "root";
        cancelButton = (Button) findViewById(com.tcl.tct.filemanager.R.id.select_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FilePickerActivity.this.finish();
            }
        });
        pathTitle = (TextView) findViewById(com.tcl.tct.filemanager.R.id.tv_bar_pick_path);
        pathTitle.setText(com.tcl.tct.filemanager.R.string.app_name);
        backButton = (ImageView) findViewById(com.tcl.tct.filemanager.R.id.iv_bar_pick_back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        // In right-to-left layouts the back icon is loaded as a drawable and marked auto-mirrored
        // so it is drawn flipped; otherwise the resource is set directly.
        if (CommonUtils.isRtlLayout(FilePickerActivity.this)) {
            Drawable drawable = ContextCompat.getDrawable(FilePickerActivity.this, com.tcl.tct.filemanager.R.drawable.ic_pick_file_back);
            if (drawable != null) {
                drawable.setAutoMirrored(true);
                backButton.setImageDrawable(drawable);
            }
        } else {
            backButton.setImageResource(com.tcl.tct.filemanager.R.drawable.ic_pick_file_back);
        }

        listView = (RecyclerView) findViewById(com.tcl.tct.filemanager.R.id.list_view);
        listView.setLayoutManager(new LinearLayoutManager(this));
        fileAdapter = new FilePickerAdapter(this, this);
        listView.setAdapter(fileAdapter);
        // When storage volumes change, the current directory may no longer exist, so browsing
        // resets to the top-level list, reloads and resets the header.
        LiveDataBus.get(EventKeys.STORAGE_CHANGED, Integer.class).observe(this, new Observer<Integer>() {
            @Override
            public void onChanged(Integer integer) {
                pickPath = "root";
                onPreRefresh();
                updatePathTitle(pickPath);
            }
        });
        if (getIntent() != null) {
            showOtg = getIntent().getBooleanExtra("android.intent.extra.ringtone.otg.show", true);
            // A missing data URI or path leaves the audio filter off, as does any path without
            // "audio" in it.
            if (getIntent().getData() != null && (getIntent().getData().getPath() != null) && getIntent().getData().getPath().contains("audio")) {
                onlyShowAudio = true;
            }
        }
    }

    @Override
    public void onPreRefresh() {
        super.onPreRefresh();
        if (this.dataModel == null) {
            this.dataModel = new FilePickerDataModel();
            this.dataModel.setOtgShow(showOtg);
            this.dataModel.setOnlyShowAudioFiles(onlyShowAudio);
            this.dataModel.getLiveData(getApplication()).observe(this, new Observer<List<FileInfo>>() {
                @Override
                public void onChanged(List<FileInfo> fileInfos) {
                    fileAdapter.setFiles(fileInfos);
                }
            });
        }
        this.dataModel.refresh(pickPath);
    }

    @Override
    public void onPermissionsGranted() {
        onPreRefresh();
    }

    @Override
    public void onEventChanged(Integer state) {
        // 5: external device removed, 2: SD card removed
        if (state == 5) {
            if (showOtg) {
                ToastHelper.getInstance().showResource(com.tcl.tct.filemanager.R.string.external_device_disconnected_new);
            }
        } else if (state == 2) {
            ToastHelper.getInstance().showResource(com.tcl.tct.filemanager.R.string.sd_card_disconnected);
        }
    }

    /**
     * Chooses the header text: the app name for "root", a volume label for a storage root,
     * otherwise the last path segment. Example: /storage/emulated/0/Music/Rock shows "Rock". A
     * storage root that is neither phone, SD nor OTG storage leaves the header unchanged.
     */
    public final void updatePathTitle(String pickPathTmp) {
        if (pickPathTmp.equals("root")) {
            pathTitle.setText(com.tcl.tct.filemanager.R.string.app_name);
            return;
        }
        if (storageHelper.isStorageRoot(pickPathTmp)) {
            if (storageHelper.isPhoneStorage(pickPathTmp)) {
                pathTitle.setText(com.tcl.tct.filemanager.R.string.draw_left_phone_storage_n);
            } else if (storageHelper.isSdPath(pickPathTmp)) {
                pathTitle.setText(com.tcl.tct.filemanager.R.string.sd_card);
            } else if (storageHelper.isOtgPath(pickPathTmp)) {
                pathTitle.setText(com.tcl.tct.filemanager.R.string.usbotg_n);
            }
        } else {
            File file = new File(pickPathTmp);
            pathTitle.setText(file.getName());
        }
    }

    @Override
    public void onBackPressed() {
        if (pickPath.equals("root")) {
            this.finish();
        } else {
            File currentDir = new File(pickPath);
            String tempPath = currentDir.getParentFile().getAbsolutePath();
            if (storageHelper.isStorageRoot(pickPath)) {
                pickPath = "root";
            } else {
                pickPath = tempPath;
            }
            updatePathTitle(pickPath);
            dataModel.refresh(pickPath);
        }
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onMultiWindowModeChanged(boolean isInMultiWindowMode) {
        super.onMultiWindowModeChanged(isInMultiWindowMode);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads each time the activity returns to the foreground, creating the data model on the
        // first resume.
        onPreRefresh();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stored under the key that initViews reads back when the activity is recreated.
        outState.putString("fm:pickscp", this.pickPath);
    }
}
