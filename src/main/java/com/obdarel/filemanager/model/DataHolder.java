/*
 * Process-wide holder for values shared between screens: a compressed file name, cached image and
 * album lists, and the last storage-state value seen by BaseActivity observers. The nested holder
 * class creates the single instance on the first getInstance call, with the JVM's class
 * initialization doing that exactly once. Only the image-list setter is synchronized.
 */
package com.obdarel.filemanager.model;

import java.util.List;

public class DataHolder {

    public String compressFileName;
    public List<FileInfo> categoryImageCacheData;
    public List<AlbumInfo> categoryAlbumCacheData;
    /**
     * Starts at 0, so the first nonzero storage-state value counts as a change.
     */
    public int mLastEventValue;

    private DataHolder() {
    }

    public static DataHolder getInstance() {
        return SingletonHolder.INSTANCE;
    }

    public List<AlbumInfo> getAlbumCacheData() {
        return categoryAlbumCacheData;
    }

    public List<FileInfo> getCategoryImageCacheData() {
        return categoryImageCacheData;
    }

    public String getCompressFileName() {
        return compressFileName;
    }

    public int getLastEventValue() {
        return mLastEventValue;
    }

    public void setAlbumCacheData(List<AlbumInfo> data) {
        this.categoryAlbumCacheData = data;
    }

    /**
     * Stores the caller's list reference as is, so later changes to that list are visible through
     * the getter.
     */
    public synchronized void setCategoryImageCacheData(List<FileInfo> data) {
        this.categoryImageCacheData = data;
    }

    public void setCompressFileName(String compressFileName) {
        this.compressFileName = compressFileName;
    }

    public void setLastEventValue(int lastEventValue) {
        this.mLastEventValue = lastEventValue;
    }

    public static class SingletonHolder {
        public static final DataHolder INSTANCE = new DataHolder();
    }

}
