package app.filemanager.util;

import com.obdarel.filemanager.model.FileInfo;
import com.tcl.tct.filemanager.R;

/**
 * Icons and thumbnail sizes of the recent files' rows.
 */
public class FileIconHelper {

    public static int defaultMode = 0;

    public static final FileIconHelper instance = new FileIconHelper();

    public static FileIconHelper getInstance() {
        return instance;
    }

    /**
     * The icon of a folder heading.
     */
    public int getIconResId(FileInfo folder, int mode) {
        return R.drawable.ic_item_folder;
    }

    /**
     * The pixel size thumbnails are decoded at, as FileIcons decodes its thumbnails.
     */
    public int getIconSize(FileInfo fileInfo, int mode, boolean thumbnail) {
        return 150;
    }
}
