/*
 * A headless fragment that runs runtime permission requests and routes each result to the callback
 * registered for it. requestWithCallback stores the callback under a random request code and asks
 * the system. The system answers through onRequestPermissionsResult with that code, and
 * onPermissionResult removes the callback and reports each permission separately. The instance is
 * retained across configuration changes, so pending callbacks survive.
 */
package app.permission;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.SparseArray;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.util.Random;

public class PermissionFragment extends Fragment {
    public SparseArray<PermissionCallback> callbacks = new SparseArray();
    public Random random = new Random();
    public FragmentActivity activity;

    public static PermissionFragment newInstance() {
        return new PermissionFragment();
    }

    public final void onPermissionResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // The callback is removed before it is called, so a code is answered at most once. An
        // unknown code, or an empty result array, triggers no call.
        PermissionCallback callback = callbacks.get(requestCode);
        if (callback == null) {
            return;
        }
        callbacks.remove(requestCode);

        final int length = grantResults.length;
        PermissionResult result;
        for (int i = 0; i < length; i++) {
            int grant = grantResults[i];
            String name = permissions[i];

            if (grant == PackageManager.PERMISSION_GRANTED) {
                result = new PermissionResult(name, true);
                callback.onGranted(result);
            } else {
                // 其他情况皆为失败
                boolean permanentlyDenied = ActivityCompat.shouldShowRequestPermissionRationale(activity, name);
                if (permanentlyDenied) {
                    result = new PermissionResult(name, false, true);
                } else {
                    result = new PermissionResult(name, false, false);
                }
                callback.onDenied(result);
            }
        }
    }

    /**
     * 生成随机请求码，最多生成10次
     *
     * @return 随机请求码
     */
    public final int nextRequestCode() {
        int requestCode = 0;
        int count = 0;
        do {
            // nextInt(65535) gives 0 to 65534, so the code fits in 16 bits. If all ten draws hit
            // codes already in use, the last one is returned anyway, and its put replaces the
            // existing callback.
            requestCode = random.nextInt(65535);
            count++;
        } while (callbacks.indexOfKey(requestCode) >= 0 && count < 10);
        return requestCode;
    }

    /**
     * 请求权限
     *
     * @param permissions 要请求的权限
     * @param callback    接收请求权限结果的回调
     */
    public void requestWithCallback(@NonNull String[] permissions, PermissionCallback callback) {
        int requestCode = nextRequestCode();
        callbacks.put(requestCode, callback);
        requestPermissions(permissions, requestCode);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 保证屏幕旋转时也不会重新创建PermissionFragment实例
        setRetainInstance(true);
        // Kept for the rationale check in onPermissionResult.
        activity = getActivity();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        onPermissionResult(requestCode, permissions, grantResults);
    }

}
