package app.core.permission;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;

import java.util.ArrayList;

public class PermissionUtils {

	/**
	 * Request permission.
	 *
	 * @param activity    activity.
	 * @param permissions permission list.
	 * @param requestCode requestCode.
	 */
	public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			ActivityCompat.requestPermissions(activity, permissions, requestCode);
		}
	}

	/**
	 * get the denied permissions.
	 *
	 * @param context     context.
	 * @param permissions permission list.
	 * @return denied permissions, return null if all of the permission are granted.
	 */
	public static String[] getDeniedPermissions(Context context, String[] permissions) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			ArrayList<String> deniedPermissions = new ArrayList<>();
			for (String permission : permissions) {
				if (context.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
					deniedPermissions.add(permission);
				}
			}
			if (deniedPermissions.size() > 0) {
				return deniedPermissions.toArray(new String[deniedPermissions.size()]);
			}
		}
		return null;
	}
}
