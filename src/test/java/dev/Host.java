package dev;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.usage.StorageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Process;
import android.os.storage.StorageManager;
import android.provider.MediaStore;

import dev.media.MediaIndexProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.StorageVolumeBuilder;

import java.io.File;
import java.net.InetAddress;

/**
 * The emulated device's state that a real device provides and Robolectric lacks: granted storage
 * permissions, the primary storage volume with the host disk's StatFs and storage-stats figures
 * (its volume list through dev.HostStorageManager, also at /storage/emulated/0), a MediaStore
 * index of its files, the Bluetooth share provider, Wi-Fi connected on the loopback. Host emulation only; the start command and the tests call it before
 * the app runs.
 */
public final class Host {

    private Host() {
    }

    public static void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        forgetEarlierRuns();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, "android.permission.MANAGE_EXTERNAL_STORAGE");

        File root = Environment.getExternalStorageDirectory();
        root.mkdirs();
        registerStats(root);
        StorageStatsManager stats = app.getSystemService(StorageStatsManager.class);
        shadowOf(stats).setStorageDeviceFreeAndTotalBytes(StorageManager.UUID_DEFAULT, root.getUsableSpace(),
                root.getTotalSpace());
        StorageManager storage = (StorageManager) app.getSystemService(Context.STORAGE_SERVICE);
        shadowOf(storage).resetStorageVolumeList();
        shadowOf(storage).addStorageVolume(new StorageVolumeBuilder("emulated", root, "Internal storage",
                Process.myUserHandle(), Environment.MEDIA_MOUNTED).setIsPrimary(true).setIsEmulated(true).build());
        // A device's user storage directories are its volumes' paths; the all-files access check
        // (Environment.isExternalStorageManager) reads the first.
        org.robolectric.shadows.ShadowEnvironment.addExternalDir(root.getAbsolutePath());
        Robolectric.setupContentProvider(MediaIndexProvider.class, MediaStore.AUTHORITY);
        Robolectric.setupContentProvider(BluetoothShareProvider.class, "com.android.bluetooth.opp");
        // The primary volume also answers at the device's path, which the PC search names.
        try {
            java.nio.file.Path device = java.nio.file.Paths.get("/storage/emulated/0");
            java.nio.file.Files.createDirectories(device.getParent());
            java.nio.file.Files.deleteIfExists(device);
            java.nio.file.Files.createSymbolicLink(device, root.toPath());
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }

        try {
            WifiInfo wifi = ShadowWifiInfo.newInstance();
            shadowOf(wifi).setInetAddress(InetAddress.getByName("127.0.0.1"));
            shadowOf(wifi).setSSID("\"emulated\"");
            shadowOf(wifi).setSupplicantState(SupplicantState.COMPLETED);
            WifiManager wifiManager = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
            wifiManager.setWifiEnabled(true);
            shadowOf(wifiManager).setConnectionInfo(wifi);
            DhcpInfo dhcp = new DhcpInfo();
            dhcp.ipAddress = wifi.getIpAddress();
            shadowOf(wifiManager).setDhcpInfo(dhcp);
        } catch (java.net.UnknownHostException e) {
            throw new IllegalStateException(e);
        }
        // A device's runtime always holds a default handler for uncaught exceptions, which the
        // app's own handler (analytics CrashHandler) hands on to.
        if (Thread.getDefaultUncaughtExceptionHandler() == null) {
            Thread.setDefaultUncaughtExceptionHandler((t, e) -> e.printStackTrace());
        }
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // the system keeps the last connectivity change sticky: a receiver registered later gets it
        app.sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    /** StatFs of the emulated folder answers the figures of the host disk that holds it. */
    public static void registerStats(File dir) {
        long block = ShadowStatFs.BLOCK_SIZE;
        ShadowStatFs.registerStats(dir, (int) Math.min(Integer.MAX_VALUE, dir.getTotalSpace() / block),
                (int) Math.min(Integer.MAX_VALUE, dir.getFreeSpace() / block),
                (int) Math.min(Integer.MAX_VALUE, dir.getUsableSpace() / block));
    }

    /** Runs the main looper, while the app's background tasks go on, until the condition holds (20 s at most). */
    public static void await(java.util.function.BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            org.robolectric.shadows.ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Each test and run is a fresh device, while the JVM keeps static state: the storage folder
     * that FileProvider and the app's storage singleton read first, and the event bus's observers
     * (screens that are never destroyed), belong to an earlier test.
     */
    private static void forgetEarlierRuns() {
        try {
            java.lang.reflect.Field roots = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
            roots.setAccessible(true);
            ((java.util.Map<?, ?>) roots.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        app.activity.StoragePaths.instance = null;
        app.LiveDataBus.channels.clear();
    }
}
