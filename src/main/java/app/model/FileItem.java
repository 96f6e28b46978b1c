/*
 * Holds one file or directory entry, mostly in public fields, so callers may set them directly or
 * through the accessors. fromFile fills the filesystem-derived subset from a File. copy duplicates
 * every field into a new item, and clone hands back that copy. children is shared by reference
 * between an item and its copies.
 */
package app.model;

import androidx.annotation.WorkerThread;

import app.core.util.FileTypes;
import app.core.util.FileUtils;

import java.io.File;
import java.util.List;

public class FileItem
{
    public int level;

    public String remark;

    public List<FileItem> children;

    public String path;

    public String name;

    public boolean isDirectory;

    public String fileType;

    public long size;

    /**
     * Boxed, so it can be null; copy passes the same reference along.
     */
    public Long key;

    public String category;

    public long sortOrder;

    public int itemCount;

    public long modifiedTime;

    public String title;

    public long cacheTime;

    public String thumbnailPath;

    public long accessTime;

    public String displayName;

    public int flags;

    public String hash;

    public String extraInfo;

    public String label;

    public FileItem() {
    }

    // 需要用到文件操作
    @WorkerThread
    public static FileItem fromFile(File f) {
        // Reads from disk, hence the worker-thread annotation. Only size, itemCount, fileType,
        // isDirectory, path and name are set; the rest keep their defaults.
        FileItem fi = new FileItem();
        // A directory gets size 0 and an itemCount from FileUtils.countVisibleFiles; a file gets
        // its length and a count of 1. A missing path is not a directory and File.length returns 0
        // for it, so it becomes a file of size 0 and count 1.
        fi.setSize(f.isDirectory() ? 0 : f.length());
        fi.setItemCount(f.isDirectory() ? FileUtils.countVisibleFiles(f) : 1);
        fi.setFileType(FileTypes.typeOf(f));
        fi.setDirectory(f.isDirectory());
        fi.setPath(f.getAbsolutePath());
        fi.setName(f.getName());
        return fi;
    }

    public FileItem copy() {
        FileItem item = new FileItem();
        item.key = key;
        item.sortOrder = sortOrder;
        item.category = category;
        item.path = path;
        item.name = name;
        item.label = label;
        item.title = title;
        item.size = size;
        item.thumbnailPath = thumbnailPath;
        item.hash = hash;
        item.level = level;
        // Only the list reference is copied, so adding to or removing from either item's children
        // changes both.
        item.children = children;
        item.itemCount = itemCount;
        item.isDirectory = isDirectory;
        item.fileType = fileType;
        item.modifiedTime = modifiedTime;
        item.displayName = displayName;
        item.flags = flags;
        item.extraInfo = extraInfo;
        item.accessTime = accessTime;
        item.cacheTime = cacheTime;
        item.remark = remark;
        return item;
    }

    public void setModifiedTime(long modifiedTime) {
        this.modifiedTime = modifiedTime;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        // Builds the result through copy instead of super.clone, so CloneNotSupportedException is
        // never thrown here.
        return copy();
    }

    public void setFileType(String fileType) {
        this.fileType = fileType;
    }

    public void setChildren(List<FileItem> children) {
        this.children = children;
    }

    public List<FileItem> getChildren() {
        return children;
    }

    public void setAccessTime(long accessTime) {
        this.accessTime = accessTime;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public int getChildCount() {
        // A null list counts as zero. This counts loaded children, separately from the itemCount
        // set by fromFile.
        return this.children != null ? this.children.size() : 0;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getFileType() {
        return fileType;
    }

    public void setName(String name) {
        this.name = name;
    }

    public long getModifiedTime() {
        return modifiedTime;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public long getAccessTime() {
        return accessTime;
    }

    public String getPath() {
        return path;
    }

    public String getName() {
        return name;
    }

    public long getSize() {
        return size;
    }

    public int getLevel() {
        return level;
    }

    public String getRemark() {
        return remark;
    }

    /**
     * Private, so these two values are set through fromFile inside the class or by writing the
     * public fields.
     */
    private void setItemCount(int itemCount) {
        this.itemCount = itemCount;
    }

    private void setDirectory(boolean isDirectory) {
        this.isDirectory = isDirectory;
    }
}
