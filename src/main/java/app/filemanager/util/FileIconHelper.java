package app.filemanager.util;

import com.obdarel.filemanager.model.FileInfo;

/**
 * Icons of the recent files' rows and group headings, by the files' type (FileIcons.getIconRes).
 */
public class FileIconHelper {

    public static int defaultMode = 0;

    public static final FileIconHelper instance = new FileIconHelper();

    public static FileIconHelper getInstance() {
        return instance;
    }

    /**
     * The icon of a group heading: that of the type of its files, of which folder is the first.
     */
    public int getIconResId(FileInfo folder, int mode) {
        return FileIcons.getIconRes(folder);
    }

    /**
     * The icon a row shows while its thumbnail loads, or when none can be made.
     */
    public int getIconSize(FileInfo fileInfo, int mode, boolean thumbnail) {
        return FileIcons.getIconRes(fileInfo);
    }
}
