/*
 * Checks and requests the app's storage permissions for one FragmentActivity. The permission list
 * is fixed in the constructor by API level and is read by isGranted, getDeniedPermissions and
 * hasDeniedPermissions. requestPermissions forwards a caller-chosen array to a PermissionFragment
 * attached under the tag "TAG_PERMISSION", whose callback reports each result. showExitDialog
 * offers to leave the app or open its system settings page, and keeps at most one such dialog of
 * this helper on screen.
 */
package app.permission;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import app.dialog.BaseDialog;

import com.tcl.tct.filemanager.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 权限帮助类
 */

public class PermissionHelper {

    public final FragmentActivity activity;

    public String[] permissions;

    public BaseDialog dialog;

    public static PermissionHelper of(FragmentActivity activity) {
        return new PermissionHelper(activity);
    }

    public PermissionHelper(FragmentActivity activity) {
        this.activity = activity;

        // Above API 29, MANAGE_EXTERNAL_STORAGE is added by its string name. isGranted checks it
        // separately, through Environment.isExternalStorageManager, because it is not granted
        // through the normal runtime check.
        if (Build.VERSION.SDK_INT > 29) {
            permissions = new String[]{
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    "android.permission.MANAGE_EXTERNAL_STORAGE"
            };
        } else {
            permissions = new String[]{
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_EXTERNAL_STORAGE
            };
        }
    }

    /**
     * 当前是否拥有指定权限
     *
     * @param permission 某一项权限
     * @return true:拥有；否则没有。
     */
    public boolean isGranted(@NonNull String permission) {
        if (Build.VERSION.SDK_INT > 29 && "android.permission.MANAGE_EXTERNAL_STORAGE".equals(permission)) {
            return Environment.isExternalStorageManager();
        }
        // Below API 23, permissions are granted at install time, so every name counts as granted
        // there.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                || ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * @return 未被授予的权限集合
     */
    public String[] getDeniedPermissions() {
        // The order follows the permissions field; when everything is granted, the result is an
        // empty array, not null.
        List<String> permissionList = new ArrayList<>();
        for (int i = 0; i< permissions.length; i++){
            if (!isGranted(permissions[i])){
                permissionList.add(permissions[i]);
            }
        }
        String[] deniedPermissions = new String[permissionList.size()];
        for (int i = 0; i < deniedPermissions.length; i++) {
            deniedPermissions[i] = permissionList.get(i);
        }
        return deniedPermissions;
    }

    /**
     * 用TAG_PERMISSION做fragment的标签，若能找到，则不需要再新建fragment，目的是防止重复add该类型的fragment
     *
     * @return FragmentActivity 的PermissionFragment实例
     */
    public final PermissionFragment getPermissionFragment(FragmentActivity activity) {
        // Reusing the tagged fragment means every helper for the same activity shares one fragment
        // and its pending callbacks.
        PermissionFragment permissionFragment = (PermissionFragment)this.activity.getSupportFragmentManager().findFragmentByTag("TAG_PERMISSION");
        if (permissionFragment == null) {
            permissionFragment = PermissionFragment.newInstance();
            FragmentManager fragmentManager = activity.getSupportFragmentManager();
            // commitAllowingStateLoss lets the add go through even after the activity's state has
            // been saved. Running the pending transactions attaches the fragment before
            // requestWithCallback asks the system.
            fragmentManager.beginTransaction().add(permissionFragment, "TAG_PERMISSION").commitAllowingStateLoss();
            // 新建的fragment的add事务尚未完成，需要立即执行等待中的事务
            fragmentManager.executePendingTransactions();
        }
        return permissionFragment;
    }

    public boolean isDialogShowing(){
        return dialog != null && dialog.isShowing();
    }

    public boolean hasDeniedPermissions() {
        // Stops at the first permission that is not granted.
        for (int i = 0; i < permissions.length; i++) {
            if (!isGranted(permissions[i])){
                return true;
            }
        }
        return false;
    }

    public void showExitDialog(final AppCompatActivity activity) {
        if (isDialogShowing()) {
            return;
        }
        BaseDialog.ButtonListener buttonListener = new BaseDialog.ButtonListener() {
            @Override
            public <T> void onButtonClick(BaseDialog dialog, int buttonId, int which, T data) {
                // The listener is registered for button ids 1 and 3 only: 1 finishes the activity,
                // and 3 opens the app's settings page, leaving the activity running.
                if (buttonId == 1) {
                    activity.finish();
                } else if (buttonId == 3) {
                    PermissionHelper.openAppSettings(activity);
                }
            }
        };

        BaseDialog dialog = new BaseDialog();
        dialog.setStartTextRes(R.string.permission_exit_btn);
        dialog.setEndTextRes(R.string.permission_settings);
        dialog.setTitleRes(R.string.permission_title);
        dialog.setMessageRes(R.string.permission_content);
        dialog.setButtonListener(1, buttonListener);
        dialog.setButtonListener(3, buttonListener);
        // Stored before showing so that isDialogShowing can stop a second call from this helper
        // while the dialog is up.
        this.dialog = dialog;
        // Not cancelable, so back presses and outside touches do not dismiss it; the user must
        // pick a button.
        dialog.setCancelable(false);
        // Shown under the tag "tag_delete" in the given activity's fragment manager through
        // BaseDialog.showIfNotAdded.
        BaseDialog.showIfNotAdded(this.dialog, activity.getSupportFragmentManager(), "tag_delete");
    }

    /**
     * 跳转到应用权限设置页面
     *
     * @param activity activity
     */
    public static void openAppSettings(@NonNull Activity activity) {
        try {
            // Opens the system details page for this package, with request code 10 passed to
            // startActivityForResult. Any exception, such as no activity handling the intent, is
            // printed and ignored.
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + activity.getPackageName()));
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            activity.startActivityForResult(intent, 10);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 请求权限
     *
     * @param permissions 权限
     * @param callbackListener 权限回调监听
     */
    public void requestPermissions(String[] permissions, PermissionCallback callbackListener) {
        // The array passed here is used as given, not the permissions field; a caller can pass
        // getDeniedPermissions() to ask only for the missing ones.
        getPermissionFragment(activity).requestWithCallback(permissions, callbackListener);
    }

}
