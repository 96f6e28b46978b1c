/*
 * Runs the PC-share screen, where a computer pairs with the phone over Wi-Fi and sends it files
 * through a local web server on port 8080. After a 500 ms delay the activity optionally asks for
 * fingerprint authentication and then calls initTransfer. That method listens for upload task
 * changes, registers a network receiver, turns off tethering and the hotspot, and opens Wi-Fi.
 * Connectivity broadcasts then start, restart or stop WebTransportService, but only once storage
 * permission is held. Pairing requests arrive on the EventBus and show a confirm dialog with the
 * pair code. Dialogs shown as fragments are found again by tag after the activity is recreated,
 * and startPending tells onDestroy whether the receiver and task listener need tearing down.
 */
package com.ralsalia.pcshare;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.PopupWindowCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.core.TransportAdapter;
import app.core.dialog.CommonDialog;
import app.core.event.PairingNotifier;
import app.core.permission.PermissionCallback;
import app.core.permission.PermissionHelper;
import app.core.transfer.UploadTaskManager;
import app.core.util.DisplayUtils;
import app.core.util.FileShareLog;
import app.core.util.FingerprintAuthHelper;
import app.core.util.NetworkUtil;
import app.core.util.SharedPrefs;
import app.core.util.TransportNotifier;
import app.core.wifi.WifiApManager;
import app.datahub.DataHubManager;

import com.ralsalia.pcshare.service.LOHService;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import tct.gpdatahub.sdk.TctDataHubEventType;

public class WebTransportActivity extends BaseActivity implements PermissionCallback {
    /**
     * Delay in milliseconds between onCreate and the first checkFingerprint call.
     */
    private static final int TIMEOUT_DELAY = 500;
    private UploadTaskManager transferManager;
    private TextView tvWebSite, tvConnectTip, tvReceiveFileLocation, tvReceiveFileCount;
    private RecyclerView rvReceiveFile;
    private TransportAdapter fileAdapter;
    private Button btnDisconnect;
    private LinearLayout connectLayout, receiveFileLayout;
    /**
     * Kept as fields so restoreDialogs can rebind listeners after recreation and onDestroy can
     * dismiss them; each is built lazily and reused, except connectionDialog, which is rebuilt for
     * every pairing request.
     */
    private CommonDialog disconnectDialog, connectionDialog, gpsDialog, permissionDialog, unsafeWifiDialog;
    private WifiApManager wifiHelper;
    private TransportNotifier statusReporter;
    private PopupWindow menuPopup;
    private BroadcastReceiver netReceiver;
    private DisconnectCallback disconnectCallback;
    /**
     * Becomes true only when the user confirms a pairing dialog; onBackPressed reads it to decide
     * between the disconnect dialog and a plain back.
     */
    private boolean connected;
    /**
     * Last IP address the receiver saw while Wi-Fi was connected; a later broadcast with the same
     * address does not restart the server. Reset to null when Wi-Fi is lost and in onDestroy.
     */
    private String connectedHost = null;
    /**
     * The no-argument Handler binds to the looper of the constructing thread, so serverStartTask
     * runs on the UI thread.
     */
    private Handler handler = new Handler();
    private Runnable serverStartTask;
    private PermissionHelper permissionHelper;
    /**
     * Set to true just before each initTransfer call and to false when authentication errors;
     * onDestroy clears tasks and unregisters netReceiver only when it is true, because both are
     * set up only by initTransfer.
     */
    private boolean startPending = false;
    /**
     * Holds "start_server" or "restart_server"; the shared unsafe-Wi-Fi dialog reads it when
     * Continue is clicked, so the most recent caller decides the action.
     */
    private String unsafeWifiServerState;

    @Override
    public int getLayoutResId() {
        return R.layout.activity_web_transport_layout;
    }

    @Override
    public int getTitleResId() {
        return R.string.pc_share;
    }

    @Override
    public int getNavIconResId() {
        return R.drawable.ic_arrow_back_black;
    }

    @Override
    public int getToolbarActionResId() {
        return R.drawable.toolbar_action_selector;
    }

    @Override
    public int getMenuResId() {
        return 0;
    }

    @Override
    public void onPostCreateExtra(Bundle savedInstanceState) {
    }

    /**
     * Must run at most once per activity, after authentication passes or is skipped: it installs
     * the task listener on the UploadTaskManager singleton, registers netReceiver, and creates the
     * permission helper and notifier that later callbacks depend on.
     */
    private void initTransfer() {
        transferManager = UploadTaskManager.getInstance();
        transferManager.setListener(new UploadTaskManager.TaskChangeListener() {
            @Override
            public void onTaskChanged(UploadTaskManager.UploadTask lastTask, boolean connected) {
                // The connected flag comes from the task manager, not from this activity's field;
                // true shows the received-files list and false goes back to the connect prompt.
                if (connected) {
                    receiveFileLayout.setVisibility(View.VISIBLE);
                    connectLayout.setVisibility(View.GONE);
                    tvConnectTip.setText(getString(R.string.pc_status_connected));
                    // With no last task the count label is hidden, but its text is still refreshed
                    // below so it is correct when shown again.
                    if (lastTask == null) {
                        tvReceiveFileCount.setVisibility(View.GONE);
                    } else {
                        tvReceiveFileCount.setVisibility(View.VISIBLE);
                    }
                    // The count uses the full task list, so 3 tasks render the count string
                    // formatted with 3, whichever task changed.
                    List<UploadTaskManager.UploadTask> tasks = transferManager.getTasks();
                    String countText = String.format(getString(R.string.pc_connect_receive_file_count), tasks.size());
                    tvReceiveFileCount.setText(countText);
                    fileAdapter.setItems(tasks);
                } else {
                    receiveFileLayout.setVisibility(View.GONE);
                    connectLayout.setVisibility(View.VISIBLE);
                    tvConnectTip.setText(getString(R.string.pc_connect_tip));
                    // Sends the notifier the same arguments used when a pairing is revoked in
                    // onClientConnected, and drops any pending request dialog, which would
                    // otherwise refer to a dead pairing.
                    statusReporter.showProgress(1005, 3);
                    if (connectionDialog != null) {
                        CommonDialog.dismissDialog(connectionDialog);
                    }
                }
            }
        });
        String currentIp = NetworkUtil.getHostAddress(this);
        onHostChanged(currentIp);
        registerNetReceiver();
        permissionHelper = new PermissionHelper(this, this);
        statusReporter = new TransportNotifier(this);
        wifiHelper = WifiApManager.getInstance(this);
        // The hotspot is switched off and Wi-Fi switched on; once Wi-Fi connects, netReceiver gets
        // CONNECTIVITY_ACTION and starts the server.
        wifiHelper.stopTethering();
        wifiHelper.disableAp();
        wifiHelper.openWifi(this);
    }

    @Override
    public void onStart() {
        super.onStart();
        // onStart runs on every return to the foreground while unregister happens only in
        // onDestroy, and EventBus throws if the same subscriber registers twice.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before content is added, so this comes ahead of
        // super.onCreate.
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        FileShareLog.error("WebTransportActivity onCreate");
        initViews();
        // Runs before the delayed start, so restored dialogs already have listeners bound to this
        // instance when the user can tap them.
        restoreDialogs(savedInstanceState);
        serverStartTask = new Runnable() {
            @Override
            public void run() {
                checkFingerprint();
            }
        };
        // Removed again in onDestroy, so a screen closed within 500 ms never starts
        // authentication.
        handler.postDelayed(serverStartTask, TIMEOUT_DELAY);
    }

    /**
     * After recreation the dialog fragments come back by tag and get fresh listeners that point at
     * this instance. A restored connection request is dismissed instead, because the
     * PairingNotifier its buttons need is not available here.
     */
    private void restoreDialogs(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            disconnectDialog = (CommonDialog) getSupportFragmentManager().findFragmentByTag("disconnection");
            if (disconnectDialog != null) {
                disconnectDialog.setListener(3, createDisconnectListener());
            }
            gpsDialog = (CommonDialog) getSupportFragmentManager().findFragmentByTag("openGps");
            if (gpsDialog != null) {
                CommonDialog.ButtonListener listener = createOpenGpsListener();
                gpsDialog.setListener(1, listener);
                gpsDialog.setListener(3, listener);
            }
            permissionDialog = (CommonDialog) getSupportFragmentManager().findFragmentByTag("showPermissionDeniedDialog");
            if (permissionDialog != null) {
                permissionDialog.setListener(3, createPermissionDeniedListener());
                permissionDialog.setListener(1, createPermissionDeniedListener());
            }
            connectionDialog = (CommonDialog) getSupportFragmentManager().findFragmentByTag("requestConnection");
            if (connectionDialog != null) {
                CommonDialog.dismissDialog(connectionDialog);
            }
        }
    }

    /**
     * Three routes lead to initTransfer: no fingerprint hardware, the preference turned off, or a
     * successful scan. The preference defaults to true, so authentication is required until it is
     * turned off. An error closes the screen with startPending false, so onDestroy skips the
     * teardown of things that never existed.
     */
    private void checkFingerprint() {
        FingerprintAuthHelper authHelper = new FingerprintAuthHelper();
        if (authHelper.isFingerprintAvailable(this)) {
            // Cast and auto-unboxed, so the stored value must be a Boolean.
            Boolean fingerprintState = (Boolean) SharedPrefs.getInstance(this).getValue("fingerprint_state", true);
            if (fingerprintState) {
                authHelper.authenticate(this, new FingerprintAuthHelper.AuthCallback() {
                    @Override
                    public void onSuccess() {
                        startPending = true;
                        initTransfer();
                    }

                    @Override
                    public void onFailure() {
                    }

                    @Override
                    public void onError() {
                        startPending = false;
                        finish();
                    }
                });
            } else {
                startPending = true;
                initTransfer();
            }
        } else {
            startPending = true;
            initTransfer();
        }
    }

    private void initViews() {
        tvWebSite = findViewById(R.id.tv_web_site);
        rvReceiveFile = findViewById(R.id.rv_receive_file);
        tvConnectTip = findViewById(R.id.pcshare_tv_connect_tip);
        TextView tvWifiName = findViewById(R.id.pcshare_tv_wifi_name);
        tvReceiveFileCount = findViewById(R.id.tv_receive_file_count);
        btnDisconnect = findViewById(R.id.btn_disconnect);
        tvReceiveFileLocation = findViewById(R.id.tv_receive_file_location);
        connectLayout = findViewById(R.id.pcshare_ll_connect_layout);
        receiveFileLayout = findViewById(R.id.ll_receive_file);
        fileAdapter = new TransportAdapter(this);
        rvReceiveFile.setLayoutManager(new GridLayoutManager(this, 1));
        rvReceiveFile.setAdapter(fileAdapter);
        btnDisconnect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDisconnectDialog();
            }
        });
        // The storage location tip is formatted with the folder label "/ PC Share".
        String statusText = String.format(getResources().getString(R.string.pc_connect_receive_file_storage_location_tips), "/ PC Share");
        tvReceiveFileLocation.setText(statusText);
        updateLayoutGravity();
    }

    /**
     * In portrait, the text rows are aligned to the start and the button fills the width. In
     * landscape, they are centred and the button takes half the screen, e.g. 1080 px wide gives
     * 540 px. Runs from initViews and on every configuration change.
     */
    private void updateLayoutGravity() {
        Button btnDisconnect = findViewById(R.id.btn_disconnect);
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) btnDisconnect.getLayoutParams();
        if (DisplayUtils.isPortrait(this)) {
            LinearLayout.LayoutParams pcshareConnectTv1 = (LinearLayout.LayoutParams) findViewById(R.id.pcshare_connect_text_tag1).getLayoutParams();
            pcshareConnectTv1.gravity = Gravity.START;
            LinearLayout.LayoutParams pcShareConnectTv2 = (LinearLayout.LayoutParams) findViewById(R.id.pcshare_connect_text_tag2).getLayoutParams();
            pcShareConnectTv2.gravity = Gravity.START;
            LinearLayout.LayoutParams tvWebSiteLp = (LinearLayout.LayoutParams) tvWebSite.getLayoutParams();
            tvWebSiteLp.gravity = Gravity.START;
            LinearLayout.LayoutParams tvReceiveFileCountLp = (LinearLayout.LayoutParams) tvReceiveFileCount.getLayoutParams();
            tvReceiveFileCountLp.gravity = Gravity.START;
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
            params.gravity = Gravity.CENTER;
        } else {
            LinearLayout.LayoutParams pcshareConnectTv1 = (LinearLayout.LayoutParams) findViewById(R.id.pcshare_connect_text_tag1).getLayoutParams();
            pcshareConnectTv1.gravity = Gravity.CENTER;
            LinearLayout.LayoutParams pcShareConnectTv2 = (LinearLayout.LayoutParams) findViewById(R.id.pcshare_connect_text_tag2).getLayoutParams();
            pcShareConnectTv2.gravity = Gravity.CENTER;
            LinearLayout.LayoutParams tvWebSiteLp = (LinearLayout.LayoutParams) tvWebSite.getLayoutParams();
            tvWebSiteLp.gravity = Gravity.CENTER;
            LinearLayout.LayoutParams tvReceiveFileCountLp = (LinearLayout.LayoutParams) tvReceiveFileCount.getLayoutParams();
            tvReceiveFileCountLp.gravity = Gravity.CENTER;
            params.width = (int) (DisplayUtils.getScreenWidth(this) * 0.5);
            params.gravity = Gravity.CENTER;
        }
    }

    // Dialog button ids: 3 is the end (confirm) button, 1 the start (cancel) button.
    private CommonDialog.ButtonListener createDisconnectListener() {
        // Only the confirm button acts: it notifies the optional callback, resets the views to the
        // connect prompt and finishes. The server is then stopped in onDestroy.
        return new CommonDialog.ButtonListener() {
            @Override
            public void onButtonClick(CommonDialog dlg, int which) {
                if (3 == which) {
                    if (disconnectCallback != null) {
                        disconnectCallback.onDisconnected();
                    }
                    receiveFileLayout.setVisibility(View.GONE);
                    connectLayout.setVisibility(View.VISIBLE);
                    tvConnectTip.setText(getString(R.string.pc_connect_tip));
                    finish();
                }
            }
        };
    }

    /**
     * Cancel closes the screen; confirm opens the location settings with request code 1002, and
     * onActivityResult retries the server start from there.
     */
    private CommonDialog.ButtonListener createOpenGpsListener() {
        return new CommonDialog.ButtonListener() {
            @Override
            public void onButtonClick(CommonDialog dlg, int which) {
                if (which == 1) {
                    finish();
                } else if (which == 3) {
                    Intent intent = new Intent("android.settings.LOCATION_SOURCE_SETTINGS");
                    startActivityForResult(intent, 1002);
                }
            }
        };
    }

    /**
     * One instance is reused, so repeated taps reshow the same fragment under the "disconnection"
     * tag that restoreDialogs searches for.
     */
    private void showDisconnectDialog() {
        if (disconnectDialog == null) {
            disconnectDialog = new CommonDialog();
            disconnectDialog.setActionStartRes(R.string.disconnect_start_button);
            disconnectDialog.setActionEndRes(R.string.disconnect_end_button);
            disconnectDialog.setMessageRes(R.string.exit_dialog_title);
            disconnectDialog.setListener(3, createDisconnectListener());
        }
        showDialogFragment(disconnectDialog, "disconnection");
    }

    @Override
    public String[] getPermissions() {
        // Storage is the only permission the helper checks and requests.
        return new String[]{
                Manifest.permission.WRITE_EXTERNAL_STORAGE
        };
    }

    /**
     * The server restarts here only if Wi-Fi is already up; otherwise netReceiver starts it when
     * Wi-Fi connects.
     */
    @Override
    public void onGranted() {
        if (NetworkUtil.isWifiConnected(this)) {
            restartServer();
        }
        String currentIp = NetworkUtil.getHostAddress(this);
        onHostChanged(currentIp);
    }

    @Override
    public void onDenied() {
        showPermissionDeniedDialog();
    }

    @Override
    public void onDeniedPermanently() {
        showPermissionDeniedDialog();
    }

    /**
     * Each button gets its own listener instance with the same behaviour; the tag must match the
     * one restoreDialogs looks up.
     */
    private void showPermissionDeniedDialog() {
        if (permissionDialog == null) {
            permissionDialog = new CommonDialog();
            permissionDialog.setActionStartRes(R.string.cancel);
            permissionDialog.setActionEndRes(R.string.setting);
            permissionDialog.setTitleRes(R.string.permission_location_title);
            permissionDialog.lockDialog();
            permissionDialog.setListener(1, createPermissionDeniedListener());
            permissionDialog.setListener(3, createPermissionDeniedListener());
        }
        showDialogFragment(permissionDialog, "showPermissionDeniedDialog");
    }

    private CommonDialog.ButtonListener createPermissionDeniedListener() {
        return new CommonDialog.ButtonListener() {
            @Override
            public void onButtonClick(CommonDialog dialog, int which) {
                // Opens this app's details page with request code 1003; on return,
                // onActivityResult checks the permission again before starting the server. A
                // failure is only logged, and the cause it logs may be null.
                if (which == 3) {
                    try {
                        Intent i = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS", Uri.parse("package:" + getPackageName()));
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        startActivityForResult(i, 1003);
                    } catch (Exception e) {
                        FileShareLog.error("WebTransportActivity.showPermissionDeniedDialog Error: " + e.getCause());
                    }

                } else {
                    if (which == 1) {
                        finish();
                    }
                }
            }
        };
    }

    @Override
    public void showSettingsMenu(View view) {
        // The popup is 140×48 dp and shifted 40 dp up from the anchor. A new window is built on
        // each call, and the field keeps the latest one so onDestroy can dismiss it.
        int popupWidth = DisplayUtils.dpToPx(this, 140f);
        int popupHeight = DisplayUtils.dpToPx(this, 48f);
        int yOffset = DisplayUtils.dpToPx(this, -40f);
        View popupView = LayoutInflater.from(this).inflate(R.layout.layout_tool_bar_menu_setting, null);
        LinearLayout llSettingsMenu = popupView.findViewById(R.id.setting_menu);
        menuPopup = new PopupWindow(popupView, popupWidth, popupHeight, true);
        menuPopup.setBackgroundDrawable(getDrawable(R.drawable.home_popuwindow_bg));
        menuPopup.setElevation(24);
        menuPopup.setOutsideTouchable(true);
        PopupWindowCompat.showAsDropDown(menuPopup, view, 0, yOffset, Gravity.BOTTOM | Gravity.END);
        llSettingsMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openActivity(SettingActivity.class);
                menuPopup.dismiss();
            }
        });
    }

    private void onHostChanged(String hostAddress) {
    }

    /**
     * Registered only from initTransfer, which is why onDestroy unregisters it only when
     * startPending is true.
     */
    private void registerNetReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        intentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        netReceiver = new MyReceiver();
        registerReceiver(netReceiver, intentFilter);
    }

    /**
     * Drives the server from network changes: Wi-Fi up restarts it when the address changed, and
     * Wi-Fi down resets the UI and stops it.
     */
    public class MyReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                if (NetworkUtil.isWifiConnected(WebTransportActivity.this)) {
                    onHostChanged(NetworkUtil.getHostAddress(WebTransportActivity.this));
                    // ensureStoragePermission is evaluated first, so a missing permission is
                    // requested on every Wi-Fi connectivity broadcast, even when the address is
                    // unchanged. Example: the first broadcast finds connectedHost null and
                    // restarts; a second with the same IP does nothing.
                    if (ensureStoragePermission() && (connectedHost == null || !connectedHost.equals(WifiApManager.getInstance(WebTransportActivity.this).getIpAddress()))) {
                        restartServer();
                    }
                    // Updated even when permission was missing, so a later broadcast with the same
                    // IP will not restart; after a grant, onGranted restarts the server itself.
                    connectedHost = WifiApManager.getInstance(WebTransportActivity.this).getIpAddress();
                } else {
                    onHostChanged(null);
                    connectedHost = null;
                    receiveFileLayout.setVisibility(View.GONE);
                    connectLayout.setVisibility(View.VISIBLE);
                    tvConnectTip.setText(getString(R.string.pc_connect_tip));
                    stopServer();
                }
            }
            if (intent.getAction().equals(WifiManager.WIFI_STATE_CHANGED_ACTION)) {
                // Wi-Fi being disabled only clears the host here; stopping the server is left to
                // the CONNECTIVITY_ACTION branch.
                int wifiState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_DISABLED);
                if (wifiState == WifiManager.WIFI_STATE_DISABLED) {
                    onHostChanged(null);
                }
            }
        }
    }

    /**
     * Returns true when the helper does not exist yet, i.e. before initTransfer. When it returns
     * false a request is in flight, and its result comes back through onRequestPermissionsResult
     * to the helper, which was given this activity as its PermissionCallback.
     */
    private boolean ensureStoragePermission() {
        if (permissionHelper != null && !permissionHelper.hasPermissions()) {
            permissionHelper.requestPermissions();
            return false;
        } else {
            return true;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (permissionHelper != null) {
            permissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public int getRequestCode() {
        // The permission request code is kept apart from the activity result codes 1002, 1003 and
        // 1004 handled below.
        return 1001;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // On return from the location or app settings, the same check runs after a 10 ms post: the
        // permission must be held and Wi-Fi connected before startServer. This path does not
        // update connectedHost.
        if (requestCode == 1002) {
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (ensureStoragePermission() && NetworkUtil.isWifiConnected(WebTransportActivity.this)) {
                        onHostChanged(NetworkUtil.getHostAddress(WebTransportActivity.this));
                        startServer();
                    }
                }
            }, 10);
        } else if (requestCode == 1003) {
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (ensureStoragePermission() && NetworkUtil.isWifiConnected(WebTransportActivity.this)) {
                        onHostChanged(NetworkUtil.getHostAddress(WebTransportActivity.this));
                        startServer();
                    }
                }
            }, 10);
        } else {
            if (requestCode == 1004 && data != null) {
                Uri treeUri = data.getData();
                // Only the read and write grant bits are kept, because
                // takePersistableUriPermission accepts only those mode flags.
                int flags = data.getFlags() & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                // A tree on the primary volume is returned from early, so no grant is persisted or
                // saved for it.
                if (treeUri != null && treeUri.getPath() != null && treeUri.getPath().contains("primary")) {
                    return;
                }
                if (treeUri != null) {
                    try {
                        getContentResolver().takePersistableUriPermission(treeUri, flags);
                        // The URI string is stored only after the persistable grant succeeds; a
                        // failure is logged and nothing is saved.
                        SharedPrefs.getInstance(this).putValue("sdcard_permission_uri", treeUri.toString());
                    } catch (Exception e) {
                        FileShareLog.error("WebTransportActivity.onActivityResult Error: " + e.getCause());
                    }
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Once a pairing has been confirmed, back asks for confirmation through the disconnect
        // dialog, which finishes on confirm.
        if (connected) {
            showDisconnectDialog();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * ThreadMode.MAIN delivers events on the UI thread, as the dialog and notifier calls need.
     * Access granted shows the pairing request; access revoked drops any pending request dialog.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onClientConnected(PairingNotifier event) {
        if (event == null) {
            return;
        }
        if (event.isAccess()) {
            statusReporter.showProgress(1005, 2);
            showConnectionRequest(event);
        } else {
            statusReporter.showProgress(1005, 3);
            if (connectionDialog != null) {
                CommonDialog.dismissDialog(connectionDialog);
            }
        }
    }

    private void showConnectionRequest(PairingNotifier event) {
        // Without a pair code nothing is shown, and any earlier request dialog stays up.
        if (event.getPairCode() == null) {
            return;
        }
        // Only one request is shown at a time: a newer event replaces the older dialog, and each
        // dialog's buttons refer to their own event.
        if (connectionDialog != null) {
            CommonDialog.dismissDialog(connectionDialog);
        }
        connectionDialog = new CommonDialog();
        connectionDialog.setMessageType(1);
        connectionDialog.setActionStartRes(R.string.web_cancel);
        connectionDialog.setActionEndRes(R.string.web_connect);
        connectionDialog.setTitleRes(R.string.web_confirm_connection);
        connectionDialog.setMessage(event.getPairCode());
        connectionDialog.setListener(3, new CommonDialog.ButtonListener() {
            @Override
            public void onButtonClick(CommonDialog dlg, int which) {
                event.notifyConfirmed();
                // Takes event.isAccess(), which was true when this dialog was opened, so
                // confirming normally marks the screen connected.
                if (connected != event.isAccess()) {
                    connected = event.isAccess();
                }
                refreshConnectText();
                DataHubManager.getInstance(WebTransportActivity.this).trackEvent(TctDataHubEventType.TYPE_RECORD_BY_TIME, "FM_Click_Pc");
            }
        });
        connectionDialog.setListener(1, new CommonDialog.ButtonListener() {
            @Override
            public void onButtonClick(CommonDialog dlg, int which) {
                // Rejecting only notifies the event; connected and the layout are left unchanged.
                event.notifyRejected();
            }
        });
        showDialogFragment(connectionDialog, "requestConnection");
    }

    private void refreshConnectText() {
        if (connected) {
            tvConnectTip.setText(getString(R.string.pc_status_connected));
        } else {
            tvConnectTip.setText(getString(R.string.pc_connect_tip));
        }
    }

    private void startServer() {
        tvWebSite.setText("http://" + WifiApManager.getInstance(this).getIpAddress() + ":8080");
        // When NetworkUtil.isSafeWifi returns false, the start waits for the user to choose
        // Continue in the warning dialog.
        if (NetworkUtil.isSafeWifi(this)) {
            WebTransportService.start(WebTransportActivity.this);
        } else {
            showUnsafeWifiDialog("start_server");
        }
    }

    private void showUnsafeWifiDialog(String serverState) {
        // Set before the lazy build, because the shared listener reads the field at click time and
        // not when the dialog is created.
        unsafeWifiServerState = serverState;
        if (unsafeWifiDialog == null) {
            unsafeWifiDialog = new CommonDialog();
            unsafeWifiDialog.setActionStartRes(R.string.web_cancel);
            unsafeWifiDialog.setActionEndRes(R.string.dialog_continue);
            unsafeWifiDialog.setMessageRes(R.string.unsafe_wifi_tip);
            unsafeWifiDialog.setListener(3, new CommonDialog.ButtonListener() {
                @Override
                public void onButtonClick(CommonDialog dlg, int which) {
                    if ("start_server".equals(unsafeWifiServerState)) {
                        WebTransportService.start(WebTransportActivity.this);
                        tvWebSite.setText("http://" + WifiApManager.getInstance(WebTransportActivity.this).getIpAddress() + ":8080");
                    } else if ("restart_server".equals(unsafeWifiServerState)) {
                        // A restart through the dialog stops then starts the service and only then
                        // updates the URL text, unlike restartServer, which sets the text first.
                        WebTransportService.stop(WebTransportActivity.this);
                        WebTransportService.start(WebTransportActivity.this);
                        tvWebSite.setText("http://" + WifiApManager.getInstance(WebTransportActivity.this).getIpAddress() + ":8080");
                    }
                }
            });
            unsafeWifiDialog.setListener(1, new CommonDialog.ButtonListener() {
                @Override
                public void onButtonClick(CommonDialog dlg, int which) {
                    // Cancelling the warning closes the screen, which also stops the server in
                    // onDestroy.
                    finish();
                }
            });
        }
        showDialogFragment(unsafeWifiDialog, "unsafeWifi");
    }

    private void restartServer() {
        tvWebSite.setText("http://" + WifiApManager.getInstance(this).getIpAddress() + ":8080");
        // Passing the check also dismisses a warning left from an earlier network, since the new
        // network no longer needs it.
        if (NetworkUtil.isSafeWifi(this)) {
            Intent stopIntent = new Intent(this, WebTransportService.class);
            stopService(stopIntent);
            WebTransportService.start(this);
            dismissUnsafeWifiDialog();
        } else {
            showUnsafeWifiDialog("restart_server");
        }
    }

    private void dismissUnsafeWifiDialog() {
        // The dialog is looked up by tag rather than taken from the field; if none is attached,
        // the field becomes null and the next warning builds a new dialog.
        unsafeWifiDialog = (CommonDialog) getSupportFragmentManager().findFragmentByTag("unsafeWifi");
        if (unsafeWifiDialog != null) {
            CommonDialog.dismissDialog(unsafeWifiDialog);
        }
    }

    private void stopServer() {
        WebTransportService.stop(this);
        FileShareLog.error("WebTransportService.stopService");
        // Clears the URL so no stale address stays on screen after Wi-Fi is lost.
        tvWebSite.setText("");
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Reapplies the portrait or landscape alignment when the activity handles a configuration
        // change such as rotation itself.
        updateLayoutGravity();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Matches the guarded register in onStart.
        EventBus.getDefault().unregister(this);
        CommonDialog.dismissDialog(connectionDialog);
        CommonDialog.dismissDialog(disconnectDialog);
        CommonDialog.dismissDialog(gpsDialog);
        CommonDialog.dismissDialog(permissionDialog);
        stopServer();
        LOHService.stop(this);
        if (menuPopup != null && menuPopup.isShowing()) {
            menuPopup.dismiss();
        }
        connectedHost = null;
        // The transfer listener and netReceiver exist only if initTransfer ran, so they are
        // released only then; the task manager is a shared singleton, so clearing its tasks
        // affects every user of it.
        if (startPending) {
            if (transferManager != null) {
                transferManager.clearTasks();
                transferManager.removeListener();
            }
            if (netReceiver != null) {
                unregisterReceiver(netReceiver);
            }
        }
        // Stops a pending delayed authentication start from running on a destroyed activity.
        if (handler != null && serverStartTask != null) {
            handler.removeCallbacks(serverStartTask);
        }
    }

    /**
     * Called by the disconnect dialog's confirm button when a callback has been set.
     */
    public interface DisconnectCallback {
        void onDisconnected();
    }
}
