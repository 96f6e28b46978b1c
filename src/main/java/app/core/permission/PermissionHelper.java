package app.core.permission;

import android.app.Activity;
import android.content.pm.PackageManager;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;

import app.core.util.FileShareLog;

public class PermissionHelper {

	/**
	 * Host application's activity.
	 */
	public Activity activity;

	/**
	 * Permission callback.
	 */
	public PermissionCallback callback;

	/**
	 * Constructor.
	 *
	 * @param activity activity
	 * @param callback callback
	 */
	public PermissionHelper(@NonNull Activity activity, @NonNull PermissionCallback callback) {
		this.activity = activity;
		this.callback = callback;
	}

	/**
	 * Whether all permission request success.
	 *
	 * @return true if request success, or false.
	 */
	public boolean hasPermissions() {
		String[] deniedArray = PermissionUtils.getDeniedPermissions(activity, callback.getPermissions());
		return null == deniedArray;
	}

	/**
	 * When you're in onRequestPermissionsResult.
	 *
	 * @param requestCode  requestCode.
	 * @param permissions  permission list.
	 * @param grantResults the grant results.
	 * @return true if the result belongs to this request and was handled, otherwise false.
	 */
	public boolean onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
	                                          @NonNull int[] grantResults) {
		if (requestCode != callback.getRequestCode()) {
			return false;
		}

		if (permissions.length == 0 && grantResults.length == 0) {
			FileShareLog.error("PermissionHelper.requestPermissionResult Error, maybe have current permission request!");
			return false;
		}

		boolean granted = true;
		boolean deniedPermanently = false;
		for (int i = 0; i < permissions.length; i++) {
			FileShareLog.errorTagged("requestPermissionsResult", "permisison: " + permissions[i] + " , result: " + grantResults[i]);
			if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
				granted = false;
				if (!ActivityCompat.shouldShowRequestPermissionRationale(activity, permissions[i])) {
					deniedPermanently = true;
				}
			}
		}

		if (granted) {
			callback.onGranted();
		} else {
			if (deniedPermanently) {
				callback.onDeniedPermanently();
			} else {
				callback.onDenied();
			}
		}

		return true;
	}

	/**
	 * Request the permissions.
	 */
	public void requestPermissions() {
		String[] deniedArray = PermissionUtils.getDeniedPermissions(activity, callback.getPermissions());
		if (null == deniedArray || deniedArray.length <= 0) {
			callback.onGranted();
		} else {
			PermissionUtils.requestPermissions(activity, deniedArray, callback.getRequestCode());
		}
	}
}
