package app.permission;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;

import androidx.fragment.app.FragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class PermissionFragmentTest {

    @Test
    public void storagePermissionRequestReportsEachResult() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        PermissionFragment fragment = PermissionFragment.newInstance();
        activity.getSupportFragmentManager().beginTransaction().add(fragment, "TAG_PERMISSION").commitNow();
        List<String> results = new ArrayList<>();
        String[] asked = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
        fragment.requestWithCallback(asked, new PermissionCallback() {
            @Override
            public void onGranted(PermissionResult permission) {
                results.add("granted " + permission.name);
            }

            @Override
            public void onDenied(PermissionResult permission) {
                results.add("denied " + permission.name);
            }
        });
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(asked, request.requestedPermissions);

        activity.onRequestPermissionsResult(request.requestCode, asked,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        assertEquals(Set.of("granted " + asked[0], "denied " + asked[1]), new HashSet<>(results));
        // the callback is used once: a repeated result for the same code is ignored
        activity.onRequestPermissionsResult(request.requestCode, asked, new int[]{0, 0});
        assertEquals(2, results.size());
    }
}
