/*
 * Orders FileInfo items for listings: nulls first, then directories before files, then by name,
 * date, size or type according to sortType. withSortType reconfigures one shared INSTANCE, so
 * every caller shares its sort type and collator. Every mode falls back on ties to name order,
 * which uses a Chinese-locale collator created lazily.
 */
package app.filemanager.util;

import com.obdarel.filemanager.model.FileInfo;

import java.text.CollationKey;
import java.text.Collator;
import java.text.RuleBasedCollator;
import java.util.Comparator;
import java.util.Locale;

/**
 * @see Comparator
 */
public final class FileInfoComparator implements Comparator<FileInfo> {
    public static FileInfoComparator INSTANCE = new FileInfoComparator();
    /**
     * Created only in setSortType, so setSortType or withSortType must run before any name
     * comparison.
     */
    public RuleBasedCollator collator;
    /**
     * 0 sorts by name, 1 by date, 2 by size and 3 by type; any other value sorts by name.
     */
    public int sortType = 0;

    public FileInfoComparator() {
        // Sets this process-wide system property every time an instance is constructed.
        System.setProperty("java.util.Arrays.useLegacyMergeSort", "true");
    }

    public static FileInfoComparator withSortType(int type) {
        INSTANCE.setSortType(type);
        return INSTANCE;
    }

    @Override
    public int compare(FileInfo lhs, FileInfo rhs) {
        int result = 0;
        if (lhs == null && rhs == null) {
            return 0;
        } else if (lhs == null) {
            return -1;
        } else if (rhs == null) {
            return 1;
        }

        if (lhs == rhs) return 0;

        // When exactly one side is a directory, the directory sorts first, whatever sortType is.
        if (lhs.isDirectory ^ rhs.isDirectory) {//一个文件，一个文件夹目录
            result = (lhs.isDirectory) ? -1 : 1;
        } else {
            switch (sortType) {
                case 1: { // by date
                    result = compareByDate(lhs, rhs);
                    break;
                }
                case 2: { // by size
                    result = compareBySize(lhs, rhs);
                    break;
                }
                case 3: { // by type
                    result = compareByTypeThenName(lhs, rhs);
                    break;
                }
                case 0: // by name
                default: {
                    result = compareByName(lhs, rhs);
                    break;
                }
            }
        }
        return result;
    }

    public final void setSortType(int type) {
        sortType = type;
        if (collator == null) {
            collator = (RuleBasedCollator) Collator.getInstance(Locale.CHINA);
        }
    }

    public final int compareByName(FileInfo lhs, FileInfo rhs) {
        if (lhs == null && rhs == null) return 0;
        // Unlike compare, which puts a null item first, this method puts null items last.
        if (lhs == null) return 1;
        if (rhs == null) return -1;
        CollationKey key1 = collator.getCollationKey(lhs.fileName);
        CollationKey key2 = collator.getCollationKey(rhs.fileName);
        if (key1 == null && key2 == null) return 0;
        if (key1 == null) return 1;
        if (key2 == null) return -1;
        if (key1 == key2) return 0;
        return collator.compare(key1.getSourceString(), key2.getSourceString());
    }

    public final int compareBySize(FileInfo lhs, FileInfo rhs) {
        int result = 0;

        if (!lhs.isDirectory && !rhs.isDirectory
                && lhs.fileSize != rhs.fileSize) {
            // Larger files sort first; equal sizes, or any directory, fall back to name.
            result = lhs.fileSize
                    > rhs.fileSize ? -1 : 1;
        } else {
            result = compareByName(lhs, rhs);
        }
        return result;
    }

    public final int compareByDate(FileInfo lhs, FileInfo rhs) {
        // Newer times sort first: lhs 2000 against rhs 1000 gives −1. Equal times fall back to
        // name.
        return lhs.lastModifiedTime != rhs.lastModifiedTime ? (lhs.lastModifiedTime
                > rhs.lastModifiedTime ? -1 : 1) : compareByName(lhs, rhs);
    }

    public final int compareByTypeThenName(FileInfo lhs, FileInfo rhs) {
        int result = 0;
        if (!lhs.isDirectory && !rhs.isDirectory) {
            String type1 = FileUtils.toSortKey(lhs.fileName);
            String type2 = FileUtils.toSortKey(rhs.fileName);
            // A file with a null sort key sorts before one with a key. Keys that differ only in
            // case count as equal and fall back to name.
            if (type1 == null && type2 != null) {
                result = -1;
            } else if (type1 != null && type2 == null) {
                result = 1;
            } else if (type1 != null && type2 != null
                    && !type1.equalsIgnoreCase(type2)) {
                result = type1.compareToIgnoreCase(type2);
            } else {
                result = compareByName(lhs, rhs);
            }
        } else {
            result = compareByName(lhs, rhs);
        }

        return result;
    }
}
