package app.permission;

/**
 * Called once per permission in a result, not once per request.
 */
public interface PermissionCallback {

    /**
     * 请求权限成功
     * @param permission {@link PermissionResult}
     */
    void onGranted(PermissionResult permission);

    /**
     * 请求权限被拒绝
     * @param permission {@link PermissionResult}
     */
    void onDenied(PermissionResult permission);
}
