/*
 * Exercises the home screen under a paused main looper, starting it afresh in each test after Host
 * and StartRunner prepare the emulated device and its seed files. Tests read what is shown by
 * flattening view trees into text lists with texts, and they read what was launched from
 * Robolectric's queue of started intents. Storage volumes are added and removed on the shadow
 * StorageManager with plugIn and unplug. Permissions and app-ops are set on the application shadow
 * before start, since starting already issues the permission request.
 */
package com.obdarel.filemanager.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.ComponentName;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.os.storage.DiskInfo;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.os.storage.VolumeInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.obdarel.filemanager.FileManagerApplication;
import com.ralsalia.pcshare.WebTransportActivity;
import com.tcl.tct.filemanager.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.StorageVolumeBuilder;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import dev.Host;
import dev.StartRunner;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class HomeActivityTest {

    @Before
    public void setUp() throws Exception {
        Host.setUp();
        StartRunner.seedFiles();
    }

    private HomeActivity start(Intent intent) {
        // setup() drives the activity through create, start, postCreate, resume and visible, so
        // its fragments and views exist on return.
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class, intent).setup();
        return controller.get();
    }

    /**
     * Walks depth-first, a parent before its children, so a value label that follows its name in
     * layout order comes right after it in the list; the category check relies on that.
     */
    private static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }

    @Test
    public void startsOnCategoriesWithCountsAndStorageFigures() throws Exception {
        // The vcf file in a bluetooth folder at the storage root is what the Bluetooth tile is
        // expected to count as 1.
        File bluetooth = new File(Environment.getExternalStorageDirectory(), "bluetooth");
        bluetooth.mkdirs();
        new File(bluetooth, "card.vcf").createNewFile();
        HomeActivity home = start(null);
        // Page 1 holds secondFragment with the categories, and page 0 holds firstFragment with the
        // recents list.
        assertEquals(1, home.viewPager.getCurrentItem());
        assertEquals(2, ((TabLayout) home.findViewById(R.id.home_tablayout)).getTabCount());

        View categories = home.secondFragment.getView();
        Host.await(() -> {
            List<String> shown = texts(categories);
            // A count is read as the text that follows its name. A missing name gives index -1, so
            // get(0) is compared instead and the poll simply tries again.
            int pictures = shown.indexOf("Pictures");
            return pictures >= 0 && "2".equals(shown.get(pictures + 1))
                    && "1".equals(shown.get(shown.indexOf("Videos") + 1))
                    && "1".equals(shown.get(shown.indexOf("Archives") + 1))
                    && "1".equals(shown.get(shown.indexOf("Documents") + 1))
                    && "1".equals(shown.get(shown.indexOf("Bluetooth") + 1));
        });
        TextView phone = categories.findViewById(R.id.phone_used_info_tv);
        // Only the unit is awaited, so the check holds whatever exact amount the emulated disk
        // reports.
        Host.await(() -> phone.getText().toString().contains("GB"));
    }

    @Test
    public void recentsListsTheNewFilesGroupedByFolder() {
        HomeActivity home = start(null);
        home.viewPager.setCurrentItem(0);
        RecyclerView list = home.firstFragment.getView().findViewById(R.id.list_view);
        Host.await(() -> {
            // RecyclerView creates row views only during layout, so each poll measures and lays it
            // out at 480 by 2000 pixels before reading texts, which binds rows for whatever data
            // has arrived.
            list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 480, 2000);
            List<String> shown = texts(list);
            // Camera and Download are expected among the folder headings of the recent files.
            return shown.contains("Camera") && shown.contains("Download");
        });
    }

    /** Taps closer than 800 ms apart count as one (CommonUtils.isRapidRepeat). */
    private static void tap(View view) throws InterruptedException {
        // 850 ms keeps each tap past the 800 ms window, so no click in this test is dropped as a
        // repeat.
        Thread.sleep(850);
        view.performClick();
    }

    @Test
    public void tilesAndRowsOpenTheirScreens() throws Exception {
        HomeActivity home = start(null);
        View categories = home.secondFragment.getView();
        RecyclerView tiles = categories.findViewById(R.id.category_rv);
        // More than nine tiles ensures getChildAt(9) exists before the tenth tile is tapped.
        Host.await(() -> tiles.getChildCount() > 9);

        tap(tiles.getChildAt(0));
        // getNextStartedActivity removes the intent it returns, so each assertion sees only the
        // launch caused by the tap just before it.
        Intent pictures = shadowOf(home).getNextStartedActivity();
        assertEquals(FilesActivity.class.getName(), pictures.getComponent().getClassName());
        assertEquals(4, pictures.getIntExtra("paramsFragmentType", 0));

        tap(home.findViewById(R.id.phone_storage_container));
        Intent phone = shadowOf(home).getNextStartedActivity();
        assertEquals(2, phone.getIntExtra("paramsFragmentType", 0));
        assertEquals(-100, phone.getIntExtra("SURFINGTAG", 0));

        tap(home.findViewById(R.id.categoty_storage_analysis));
        assertEquals(StorageAnalysisActivity.class.getName(),
                shadowOf(home).getNextStartedActivity().getComponent().getClassName());

        tap(tiles.getChildAt(9));
        assertEquals(WebTransportActivity.class.getName(),
                shadowOf(home).getNextStartedActivity().getComponent().getClassName());

        home.findViewById(R.id.main_search_view).performClick();
        assertEquals(GlobalSearchActivity.class.getName(),
                shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void folderShortcutForwardsToTheBrowser() {
        String folder = new File(Environment.getExternalStorageDirectory(), "Download").getAbsolutePath();
        // The foldername extra makes HomeActivity forward the path to FilesActivity as SURFINGPATH
        // and then finish.
        HomeActivity home = start(new Intent().putExtra("foldername", folder));
        Intent forwarded = shadowOf(home).getNextStartedActivity();
        assertEquals(FilesActivity.class.getName(), forwarded.getComponent().getClassName());
        assertEquals(folder, forwarded.getStringExtra("SURFINGPATH"));
        assertEquals(-100, forwarded.getIntExtra("SURFINGTAG", 0));
        assertEquals(2, forwarded.getIntExtra("paramsFragmentType", 0));
        assertTrue(home.isFinishing());
    }

    /** A removable volume, mounted with the host disk's figures. */
    private static StorageVolume plugIn(StorageManager storage, String name, String description) {
        // The volume directory sits beside the emulated external storage directory and is named
        // after the volume id.
        File dir = new File(Environment.getExternalStorageDirectory().getParentFile(), name);
        dir.mkdirs();
        // Without these figures the card reports no size, which is the case
        // aCardThatReportsNoSizeYetStillGetsItsFigures covers.
        Host.registerStats(dir);
        StorageVolume volume = new StorageVolumeBuilder(name, dir, description, Process.myUserHandle(),
                Environment.MEDIA_MOUNTED).setIsRemovable(true).build();
        shadowOf(storage).addStorageVolume(volume);
        return volume;
    }

    /** The volume leaves the device's list, as when it is pulled out. */
    private static void unplug(StorageManager storage, StorageVolume gone) {
        // The copy is taken before the reset clears the shadow's list, and the remaining volumes
        // are then added back, leaving every volume except gone.
        List<StorageVolume> kept = new ArrayList<>(storage.getStorageVolumes());
        kept.remove(gone);
        shadowOf(storage).resetStorageVolumeList();
        kept.forEach(shadowOf(storage)::addStorageVolume);
    }

    @Test
    public void removedDrivesAreToastedAndTheirRowsDropped() {
        StorageManager storage = RuntimeEnvironment.getApplication().getSystemService(StorageManager.class);
        StorageVolume sd = plugIn(storage, "1234-5678", "SD card");
        StorageVolume usb = plugIn(storage, "9ABC-DEF0", "USB drive");
        HomeActivity home = start(null);
        View sdRow = home.findViewById(R.id.sd_storage_container);
        View usbRow = home.findViewById(R.id.external_storage_container);
        // Waiting for both rows makes the removal below start from two visible removable volumes.
        Host.await(() -> sdRow.getVisibility() == View.VISIBLE && usbRow.getVisibility() == View.VISIBLE);

        // the device's order: the storage listener's callback, then the volume's broadcasts
        unplug(storage, usb);
        // The VolumeInfo describes a public volume on a disk flagged as USB, moving from mounted
        // to unmounted.
        FileManagerApplication.getInstance().storageEventListener.onVolumeStateChanged(new VolumeInfo("public:8,1",
                VolumeInfo.TYPE_PUBLIC, new DiskInfo("disk:8,0", DiskInfo.FLAG_USB), null),
                VolumeInfo.STATE_MOUNTED, VolumeInfo.STATE_UNMOUNTED);
        for (String action : new String[]{Intent.ACTION_MEDIA_EJECT, Intent.ACTION_MEDIA_UNMOUNTED}) {
            // Each broadcast carries the removed volume as an extra and its directory as the data
            // Uri.
            home.sendBroadcast(new Intent(action, Uri.fromFile(usb.getDirectory()))
                    .putExtra(StorageVolume.EXTRA_STORAGE_VOLUME, usb));
        }
        Host.await(() -> usbRow.getVisibility() == View.GONE);
        // One callback and two broadcasts describe the same removal, yet exactly one toast must
        // appear.
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals("USB storage device removed", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, sdRow.getVisibility());

        unplug(storage, sd);
        // This time only an unmount broadcast arrives, with no volume extra and no listener call,
        // and the SD card's toast and hidden row must still follow.
        home.sendBroadcast(new Intent(Intent.ACTION_MEDIA_UNMOUNTED, Uri.fromFile(sd.getDirectory())));
        // String.valueOf turns a null toast text into "null", so the comparison cannot throw.
        Host.await(() -> "SD card removed".equals(String.valueOf(ShadowToast.getTextOfLatestToast()))
                && sdRow.getVisibility() == View.GONE);
    }

    @Test
    public void aCardThatReportsNoSizeYetStillGetsItsFigures() {
        // mounted, but its file system gives no blocks (no StatFs figures registered)
        File dir = new File(Environment.getExternalStorageDirectory().getParentFile(), "0000-0000");
        dir.mkdirs();
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(StorageManager.class)).addStorageVolume(
                new StorageVolumeBuilder("0000-0000", dir, "SD card", Process.myUserHandle(),
                        Environment.MEDIA_MOUNTED).setIsRemovable(true).build());
        HomeActivity home = start(null);
        TextView sd = home.findViewById(R.id.sd_used_info_tv);
        // Only the end of the text is checked: a zero total must be shown, and the used part
        // before the slash is not compared.
        Host.await(() -> sd.getText().toString().endsWith("/0 B total"));
    }

    @Test
    public void deniedPermissionOffersExitOrSettings() {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, "android.permission.MANAGE_EXTERNAL_STORAGE");
        HomeActivity home = start(null);
        org.robolectric.shadows.ShadowActivity.PermissionsRequest request = shadowOf(home).getLastRequestedPermission();
        assertNotNull(request);
        // No prompt tagged tag_delete exists before the permission answer, so the one awaited
        // below is caused by the denial.
        assertNull(home.getSupportFragmentManager().findFragmentByTag("tag_delete"));
        // Every requested permission is answered as denied, with one result for each name in the
        // request.
        int[] denied = new int[request.requestedPermissions.length];
        java.util.Arrays.fill(denied, PackageManager.PERMISSION_DENIED);
        home.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, denied);
        Host.await(() -> home.getSupportFragmentManager().findFragmentByTag("tag_delete") != null);
    }

    @Test
    public void allFilesAccessAllowedInSettingsLetsTheUserIn() {
        // All-files access is the app-op the user allows in Settings; its permission is never
        // granted at run time.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions("android.permission.MANAGE_EXTERNAL_STORAGE");
        // The app-op is allowed for this app's uid and package while the runtime permission stays
        // denied.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(android.app.AppOpsManager.class)).setMode(
                android.app.AppOpsManager.OP_MANAGE_EXTERNAL_STORAGE, RuntimeEnvironment.getApplication().getApplicationInfo().uid,
                RuntimeEnvironment.getApplication().getPackageName(), android.app.AppOpsManager.MODE_ALLOWED);
        HomeActivity home = start(null);
        Host.await(() -> true);
        // No permission request and no prompt means access was taken from the app-op alone.
        assertNull(shadowOf(home).getLastRequestedPermission());
        assertNull(home.getSupportFragmentManager().findFragmentByTag("tag_delete"));
    }

    @Test
    public void privateSpaceGuideShowsOnceWhenTheAppIsThere() {
        ComponentName privateSpace = new ComponentName("com.ralsalia.privatespace", "com.ralsalia.privatespace.Main");
        // The activity and a filter with the default category let an implicit intent for that
        // action resolve, as it would with the app installed.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(privateSpace);
        IntentFilter filter = new IntentFilter("com.ralsalia.privatespace.intent.action.main");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(privateSpace, filter);

        HomeActivity first = grantedAfterAsking();
        assertNotNull(first.findViewById(R.id.guide_view));
        first.mainLayout.hideGuide();
        assertNull(first.findViewById(R.id.guide_view));

        // The second start is a new activity, so whatever records that the guide was shown must
        // outlive the first one.
        HomeActivity second = grantedAfterAsking();
        assertNull(second.findViewById(R.id.guide_view));
        assertFalse(second.mainLayout.guideShowing);
    }

    /** A first start: the storage permissions are asked for, then granted. */
    private HomeActivity grantedAfterAsking() {
        String[] storage = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                "android.permission.MANAGE_EXTERNAL_STORAGE"};
        // Denying first makes HomeActivity ask on start, so the grant arrives through
        // onRequestPermissionsResult as on a first launch.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(storage);
        HomeActivity home = start(null);
        org.robolectric.shadows.ShadowActivity.PermissionsRequest request = shadowOf(home).getLastRequestedPermission();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(storage);
        home.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[request.requestedPermissions.length]);
        Host.await(() -> true);
        return home;
    }
}
