package app.activity;

import android.content.ContentValues;
import android.graphics.Bitmap;

import app.filemanager.util.DrmUtils;

/**
 * Stand-in for the vendor OMA-DRM layer that a device of the maker provides (a device piece, not
 * rebuilt here). It asks the platform's media-file table whether a file is DRM (DrmUtils), holds no
 * rights for any file and leaves icons as they are; drmMode and drmType 0 mean "no DRM scheme".
 */
public class DrmManager {

    public static final int TYPE_NONE = 0;
    public static final int TYPE_TIMED = 1;
    public static final int TYPE_LIMITED = 2;
    public static final int TYPE_ROLLING = 3;
    public static final String KEY_URL = "rights_issuer";
    public static final String KEY_LICENSE_TYPE = "license_type";

    public static int drmMode;
    public static int drmType;

    private static final DrmManager instance = new DrmManager();

    public static DrmManager getInstance() {
        return instance;
    }

    public static int getMediaType(String mime) {
        return 0;
    }

    public boolean isDrmFile(String path) {
        return DrmUtils.isDrmFile(path);
    }

    public boolean hasValidRights(String path) {
        return false;
    }

    public int getDrmType(String path) {
        return TYPE_NONE;
    }

    public boolean canForward(String path) {
        return false;
    }

    public ContentValues getContentValues(String path) {
        return null;
    }

    public ContentValues getRightsValues(String path, int mediaType) {
        return null;
    }

    /** The DRM MIME label of a file; empty, so the file's own type shows. */
    public String getDrmLabel(String path) {
        return "";
    }

    public Bitmap applyDrmOverlay(Bitmap icon, String path, int size) {
        return icon;
    }
}
