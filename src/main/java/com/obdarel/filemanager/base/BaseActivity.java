/*
 * Base for screens bound to a presenter type. Subclasses supply the layout, data setup, view setup
 * and the reaction to granted permissions, and onCreate calls them in a fixed order. That order
 * is: set the layout, hide the action bar, run initData, check permissions on a fresh start only,
 * color the system bars, run initViews, then subscribe to the storage-state bus. The mount
 * receiver exists only between onResume and onPause, and resume, pause and destroy are reported to
 * EventRegistry as 1, 2 and 0. A permission denial ends in an exit dialog, and onActivityResult
 * handles the return from the permission screen and an SD-card tree grant.
 */
package com.obdarel.filemanager.base;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.view.WindowInsetsController;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.res.ResourcesCompat;
import androidx.lifecycle.Observer;

import app.EventKeys;
import app.LiveDataBus;
import app.activity.ActivityStack;
import app.activity.StoragePaths;
import app.base.ContextProvider;
import app.base.ViewPresenter;
import app.permission.PermissionCallback;
import app.permission.PermissionHelper;
import app.permission.PermissionResult;
import app.event.EventRegistry;
import app.filemanager.common.util.BackPressHelper;
import app.filemanager.util.CommonUtils;
import app.filemanager.util.Logger;
import app.filemanager.util.PrefsHelper;

import com.obdarel.filemanager.model.DataHolder;
import com.obdarel.filemanager.receiver.MountReceiver;
import com.obdarel.filemanager.ui.HomeActivity;
import com.ralsalia.ui.R;

public abstract class BaseActivity<P extends ViewPresenter> extends AppCompatActivity implements ContextProvider {
    /**
     * Assigned by subclasses; onDestroy calls destroy on it and then clears it.
     */
    public P presenter;
    /**
     * Created lazily by checkPermissions. requestPermissions reads it without a null check and is
     * only reached after checkPermissions has created it.
     */
    public PermissionHelper permissionManager;
    /**
     * Non-null only between onResume and onPause.
     */
    public MountReceiver mountReceiver;

    public static PermissionHelper getPermissionManager(BaseActivity activity) {
        return activity.permissionManager;
    }

    /**
     * Lets the anonymous permission callback show the exit dialog on the outer activity.
     */
    public static void retryRequestDialog(BaseActivity activity) {
        activity.requestDialogAgain();
    }

    public abstract int getLayoutId();

    public abstract void initData();

    public abstract void initViews(Bundle savedInstanceState);

    public abstract void onPermissionsGranted();

    /**
     * Hook called from observeEvents only when the storage-state value differs from the last value
     * recorded in DataHolder. The default does nothing.
     */
    public void onEventChanged(Integer localValue) {
    }


    public void onPreRefresh() {
    }

    public void setDefaultNavigationBarColor() {
        setNavigationBarColor(R.color.tct_stander_bg_basic);
    }

    public void setNavigationBarColor(int colorRes) {
        Window window = getWindow();
        // Records the gesture-navigation preference as true every time a navigation bar color is
        // applied, whatever colorRes is.
        PrefsHelper.getInstance().putValue("is_gesture_nav_enable",true);
        window.setNavigationBarColor(ResourcesCompat.getColor(getResources(), colorRes, getTheme()));
    }

    public void setDefaultStatusBarColor() {
        setStatusBarColor(com.tcl.tct.filemanager.R.color.status_bar_color);
    }

    public void setStatusBarColor(int colorRes) {
        Window window = getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(getResources().getColor(colorRes));
    }

    /**
     * Brand and tablet channels force switchColor to true. The light-status-bar flag is then
     * cleared in night mode and set otherwise. When switchColor stays false, the existing flags
     * are written back unchanged.
     */
    public void applySystemUiFlags(boolean switchColor) {
        View decorView = getWindow().getDecorView();
        int systemUiVisibility = decorView.getSystemUiVisibility();
        if (CommonUtils.isBrandChannel(this) || CommonUtils.isTabletChannel(this)) {
            switchColor = true;
        }
        if (switchColor) {
            if (CommonUtils.isNightMode(this)) {
                systemUiVisibility &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            } else {
                systemUiVisibility |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            }

        }
        decorView.setSystemUiVisibility(systemUiVisibility);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WindowInsetsController insetsController = getWindow().getInsetsController();
            if (insetsController != null) {
                // Keep the light navigation bar appearance
                insetsController.setSystemBarsAppearance(16, 16);
                // Here and in the listener, the same value is passed as both appearance and mask,
                // so only that bit is set and the other appearance bits are left alone. The
                // listener sets the bit again whenever the appearance has dropped to 0 while the
                // controllable type mask is 11.
                insetsController.addOnControllableInsetsChangedListener(
                        (controller, typeMask) -> {
                            if (controller.getSystemBarsAppearance() == 0 && typeMask == 11)
                                controller.setSystemBarsAppearance(16, 16);
                        }
                );
            }
        }
    }

    public void checkPermissions() {
        // Initialize permission helper if not already done
        if (permissionManager == null) {
            permissionManager = PermissionHelper.of(this);
        }
        // A request is made only when at least one permission is still denied. With none denied,
        // nothing happens here and onPermissionsGranted is not called.
        if (permissionManager.hasDeniedPermissions()) {
            requestPermissions();
        }
    }

    public final void observeEvents() {
        // Observing with this activity as lifecycle owner means values arrive only while it is
        // started, and the observer is removed when it is destroyed.
        LiveDataBus.get(EventKeys.STORAGE_STATE, Integer.class).observe(this, new Observer<Integer>() {
            @Override
            public void onChanged(Integer localValue) {
                // Paths are refreshed on every delivery, even when the value has not changed.
                StoragePaths.getInstance().refresh();
                DataHolder holder = DataHolder.getInstance();
                // The last value is kept in the shared DataHolder, so it is shared by all
                // activities. For example, after one activity records 1 for a USB mount, another
                // activity receiving the same 1 only refreshes the paths and does not call
                // onEventChanged.
                if (localValue != holder.getLastEventValue()) {
                    onEventChanged(localValue);
                    holder.setLastEventValue(localValue);
                }
            }
        });
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutId());
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }

        initData();
        // Skipped when the activity is recreated from saved state, so the permission request is
        // not repeated then.
        if (savedInstanceState == null) {
            checkPermissions();
        }

        setDefaultStatusBarColor();
        setDefaultNavigationBarColor();
        // initViews runs after initData and after the bar colors are set, so views can rely on
        // both.
        initViews(savedInstanceState);

        observeEvents();
    }

    public final void registerMountReceiver() {
        // Paired with unregisterMountReceiver in onPause.
        mountReceiver = MountReceiver.register(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventRegistry.notifyEvent(this, 0);
        if (presenter != null) {
            presenter.destroy();
            presenter = null;
        }
    }

    /**
     * Only the permissions still denied are requested. Granting them calls onPermissionsGranted;
     * denying them leads to the exit dialog.
     */
    public final void requestPermissions() {
        String[] deniedPermissions = permissionManager.getDeniedPermissions();

        permissionManager.requestPermissions(deniedPermissions, new PermissionCallback() {
            @Override
            public void onGranted(PermissionResult result) {
                onPermissionsGranted();
            }

            @Override
            public void onDenied(PermissionResult result) {
                // Without rationale, the exit dialog is shown unconditionally. With rationale, it
                // is shown only when the helper reports that no dialog is already showing, which
                // avoids stacking a second one.
                if (!result.shouldShowRationale) {
                    retryRequestDialog(BaseActivity.this);
                } else {
                    // Request again if the dialog is not already showing
                    if (!getPermissionManager(BaseActivity.this).isDialogShowing()) {
                        retryRequestDialog(BaseActivity.this);
                    }
                }
            }
        });
    }

    public final void requestDialogAgain() {
        try {
            // If showing the dialog on this activity throws, the activity stack is searched for
            // HomeActivity and the dialog is shown there. If HomeActivity is not found, only the
            // log entry remains.
            permissionManager.showExitDialog(this);
        } catch (Exception e) {
            Logger.error("requestDialogAgain.error" + e.getMessage());
            AppCompatActivity activity = (AppCompatActivity) ActivityStack.getInstance().findActivityBySimpleName(HomeActivity.class.getSimpleName());
            if (activity != null) {
                permissionManager.showExitDialog(activity);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        EventRegistry.notifyEvent(this, 2);
        // Unregistered on every pause and registered again on resume, so mount broadcasts are
        // received only while the activity is resumed.
        unregisterMountReceiver();
    }

    public final void unregisterMountReceiver() {
        unregisterReceiver(mountReceiver);
        mountReceiver = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        EventRegistry.notifyEvent(this, 1);
        registerMountReceiver();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Code 10 calls onPermissionsGranted at once, whatever the result code, and posts a new
        // permission check 10 ms later on this thread's looper.
        if (requestCode == 10) {
            final Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    checkPermissions();
                }
            }, 10);
            onPermissionsGranted();
        } else if (requestCode == 33 && resultCode == RESULT_OK && data != null) {
            // Code 33 handles a document-tree grant, and only when it succeeded and returned data.
            Uri treeUri = data.getData();
            // Only the read and write grant bits are kept from the result flags, because those are
            // the only ones that can be persisted.
            int takeFlags = data.getFlags() & (Intent.FLAG_GRANT_READ_URI_PERMISSION
                    | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            // A tree whose path contains "primary" is skipped, as is a null URI. So only grants
            // for other volumes are persisted, and a grant for the primary volume returns early
            // without calling onPermissionsGranted.
            boolean isPrimaryPath = (treeUri != null && treeUri.getPath() != null && treeUri.getPath().contains("primary"));
            if (isPrimaryPath || treeUri == null) return;
            try {
                getContentResolver().takePersistableUriPermission(treeUri, takeFlags);
                // Stored only after the permission was taken. If taking it throws, nothing is
                // stored and onPermissionsGranted is not called.
                PrefsHelper.getInstance().putValue("filemanager_sdcard_permission_uri",treeUri.toString());
                onPermissionsGranted();
            } catch (Exception e) {
                Logger.errorWithTag("getExternalSDPermissionException", e.getMessage());
            }
        }
    }

    @Override
    public void onBackPressed() {
        // BackPressHelper gets the first chance at back; the default handling runs only when it
        // did not consume the press.
        if (!BackPressHelper.consumeBackPress(this)) {
            super.onBackPressed();
        }
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Applied again so the color resource is resolved against the new configuration.
        setDefaultNavigationBarColor();
    }

    @Override
    public Context getContext() {
        return this;
    }
}
