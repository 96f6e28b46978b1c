/*
 * Shares one identifier between cooperating apps through content providers. The query method
 * serves this app's own value as a one-row cursor read from private preferences.
 * initSupportPackages scans installed packages for a manifest meta-data marker and stores the
 * matches in a static list. queryTeyeId walks that list and queries each package's provider in
 * turn until one returns a non-empty value.
 */
package tct.gpdatahub.sdk.gpupload.provider;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.text.TextUtils;

import app.filemanager.util.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>所有apk通过 content://tct.gpdatahub.sdk.gpupload.provider.DataProvider/<b>teye_id</b> 来获取 TEYE ID </p>
 */
public class DataProvider extends ContentProvider {

    /**
     * Static and shared by both static methods; initSupportPackages empties and refills it, and
     * queryTeyeId reads it.
     */
    public static List<String> supportPackages = new ArrayList<String>();


    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // The Uri, projection, selection and sort order are all ignored, so every query gets the
        // same single-row answer; null is returned when there is no context or reading fails.
        Context context = getContext();
        if (context == null) {
            Logger.info("DataProvider", "[query] context == null!!");
            return null;
        }
        Cursor cursor = null;
        try {
            SharedPreferences preferences = getContext().getSharedPreferences("teyeId", Context.MODE_PRIVATE);
            // A missing key still yields a row, holding a null value.
            String teyeID = preferences.getString("teyeId", null);
            Logger.info("DataProvider","[query] teyeId =" + teyeID);
            // One column with capacity for one row; queryTeyeId reads this same column name from
            // the other apps' providers.
            MatrixCursor matrixCursor = new MatrixCursor(new String[]{"teyeId"}, 1);
            matrixCursor.addRow(new Object[]{teyeID});
            cursor = matrixCursor;
        } catch (Exception e) {
            Logger.exception("DataProvider","[query] failed:",e);
        }

        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues contentValues) {
        return null;
    }

    @Override
    public int delete(Uri uri, String s, String[] strings) {
        // delete and update change nothing and report -1.
        return -1;
    }

    @Override
    public int update(Uri uri, ContentValues contentValues, String s, String[] strings) {
        return -1;
    }

    public static void initSupportPackages(final Context context) {
        if (context == null) {
            return;
        }

        // Clearing first makes a rescan replace the earlier matches instead of appending
        // duplicates.
        supportPackages.clear();
        final PackageManager pkgManager = context.getPackageManager();
        final List<PackageInfo> pkgs = pkgManager.getInstalledPackages(0);
        if (pkgs != null) {
            for (int i = 0; i < pkgs.size(); i++) {
                String packageName = pkgs.get(i).packageName;
                try {
                    // GET_META_DATA is needed for metaData to be filled in; without the flag the
                    // marker check below would never match.
                    ApplicationInfo applicationInfo = pkgManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
                    if (applicationInfo != null && applicationInfo.metaData != null) {
                        String datahubStatus = applicationInfo.metaData.getString("tct_datahub");
                        // Only packages whose "tct_datahub" meta-data equals "tct_teye_app" are
                        // kept; a missing key gives null and the comparison is false.
                        if ("tct_teye_app".equals(datahubStatus)) {
                            supportPackages.add(packageName);
                            Logger.info("DataProvider","[initTctSupportPkgs] pkg =" + packageName);
                        }
                    }

                } catch (PackageManager.NameNotFoundException e) {
                    // A lookup failure is logged and that package is skipped, so the scan carries
                    // on with the rest.
                    Logger.error("DataProvider",e.toString());
                }

            }

        }
    }


    public static String queryTeyeId(Context context) {
        if (context == null) {
            return null;
        }

        // The scan runs lazily, only when the list is empty; if no installed package carries the
        // marker, every call scans again.
        if(supportPackages.size() <= 0){
            initSupportPackages(context);
        }

        String teyeId = null;
        ContentResolver contentResolver = context.getContentResolver();
        for (String pkg : supportPackages) {
            Cursor cursor = null;
            try {
                cursor = contentResolver.query(Uri.parse("content://" + pkg + ".DataProvider/teye_id"), null, null, null, null);
                if (cursor != null) {
                    // The moveToFirst result is not checked; on an empty cursor or a missing
                    // column the read throws, and the catch logs it and moves on to the next
                    // package.
                    cursor.moveToFirst();
                    teyeId = cursor.getString(cursor.getColumnIndex("teyeId"));
                    // A null or empty value falls through to the next package.
                    if (!TextUtils.isEmpty(teyeId)) {
                        return teyeId;
                    }

                }
            } catch (Exception e) {
                Logger.error("DataProvider", e.toString());
            } finally {
                // Runs on the early return as well, so each cursor is closed once it has been
                // read.
                if (cursor != null) {
                    cursor.close();
                }

            }

        }

        // Holds whatever the last package returned, which may be null or empty; it is null when
        // the list is empty.
        return teyeId;
    }

}
