package app.core.permission;

public interface PermissionCallback {

	/**
	 * Permission calling list.
	 *
	 * @return such as Manifest.permission.XXX
	 */
	String[] getPermissions();

	/**
	 * RequestCode for permission calling.
	 *
	 * @return requestCode
	 */
	int getRequestCode();

	/**
	 * If call-permission callback success, then call this method to notify all of the permission are granted.
	 */
	void onGranted();

	/**
	 * If call-permission callback failed, then call this method to tell the application that which
	 * permission is denied.
	 */
	void onDenied();

	/**
	 * If call-permission callback failed, then call this method to tell the application that which
	 * permission is denied permanently.
	 */
	void onDeniedPermanently();

}
