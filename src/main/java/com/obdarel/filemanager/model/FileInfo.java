/*
 * Describes one file or directory for lists. It is built either from the file system or from a
 * MediaStore cursor, and is passed between components as a Parcelable. fileObtain and obtain(File)
 * stat the path with Os.stat and fall back to java.io.File queries when that call fails.
 * obtain(File) also counts the children of directories, while fileObtain leaves that count at 0
 * and marks the record incomplete. The cursor factories copy only the columns that are present and
 * leave the defaults for the rest. The Parcel constructor and writeToParcel must read and write
 * the fields in the same order.
 */
package com.obdarel.filemanager.model;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.system.ErrnoException;
import android.system.Os;
import android.system.OsConstants;
import android.system.StructStat;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.WorkerThread;

import app.filemanager.util.FileUtils;
import app.filemanager.util.Logger;
import app.filemanager.util.MimeTypes;

import java.io.File;

public class FileInfo implements Parcelable {
    public String fileName;
    public String filePath;
    /**
     * -1 means the size is unknown. The file-system factories give directories 0.
     */
    public long fileSize = -1;
    /**
     * The file-system factories store milliseconds. The cursor factories copy DATE_MODIFIED
     * unchanged, and MediaStore keeps that value in seconds.
     */
    public long lastModifiedTime = -1;
    /**
     * obtain(File) sets this to 1 for a regular file and to the child count for a directory. Every
     * other path leaves it at 0.
     */
    public int subFileNum;
    public String mimeType;

    public boolean isDrm;
    public String DrmType;

    public boolean isHideFile;
    public boolean isFavorite;
    public boolean isDirectory;
    public boolean isSelect;
    /**
     * Set from an "isTitle" column when the cursor has one; otherwise 0.
     */
    public int isTitle;
    public String imageTimeTitle;
    public int titleCount;
    /**
     * True by default; fileObtain is the only factory that clears it.
     */
    public boolean isDataComplete = true;

    public FileInfo() {
    }

    @WorkerThread
    public static FileInfo fileObtain(File file) {
        FileInfo info = new FileInfo();
        try {
            StructStat structStat = Os.stat(file.getPath());
            // Directories report size 0; other file types report st_size.
            info.fileSize = OsConstants.S_ISDIR(structStat.st_mode) ? 0L : structStat.st_size;
            info.mimeType = MimeTypes.getMimeType(file);
            info.isDirectory = OsConstants.S_ISDIR(structStat.st_mode) ? true : false;
            // st_mtime is in seconds, so it is scaled to milliseconds; for example, 5 becomes
            // 5000.
            info.lastModifiedTime = structStat.st_mtime * 1000;
            // A leading dot marks the file as hidden. The length check keeps charAt from failing
            // on an empty name, such as the root path "/".
            info.isHideFile = file.getName().length() > 0 && file.getName().charAt(0) == '.';
        } catch (ErrnoException e) {
            // Fallback through File. For a path that does not exist, length and lastModified both
            // give 0, and isDirectory gives false.
            Logger.error("fileObtain error: " + e.getMessage());
            info.fileSize = file.isDirectory() ? 0L : file.length();
            info.mimeType = MimeTypes.getMimeType(file);
            info.isDirectory = file.isDirectory();
            info.lastModifiedTime = file.lastModified();
            info.isHideFile = file.isHidden();
        }

        info.filePath = file.getAbsolutePath();
        info.fileName = file.getName();
        // The child count is not computed here, and this flag records that the record is partial.
        info.isDataComplete = false;

        return info;
    }

    /**
     * Reads only the path, MIME type, modified time and isTitle. Size stays -1, and the name and
     * directory flag are not set.
     */
    public static FileInfo imageObtain(Cursor cursor) {
        FileInfo info = new FileInfo();

        // getColumnIndex returns -1 for a column missing from the projection, so each field is set
        // only when its column exists.
        int columnIndex = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
        if (columnIndex != -1) {
            info.filePath = cursor.getString(columnIndex);
        }
        columnIndex = cursor.getColumnIndex(MediaStore.MediaColumns.MIME_TYPE);
        if (columnIndex != -1) {
            info.mimeType = cursor.getString(columnIndex);
        }
        columnIndex = cursor.getColumnIndex(MediaStore.MediaColumns.DATE_MODIFIED);
        if (columnIndex != -1) {
            info.lastModifiedTime = cursor.getLong(columnIndex);
        }
        columnIndex = cursor.getColumnIndex("isTitle");// 添加图片标题项
        if (columnIndex != -1) {
            info.isTitle = cursor.getInt(columnIndex);
        }
        return info;
    }

    @WorkerThread
    public static FileInfo obtain(File file) {
        FileInfo info = new FileInfo();

        try {
            StructStat structStat = Os.stat(file.getPath());
            info.fileSize = OsConstants.S_ISDIR(structStat.st_mode) ? 0L : structStat.st_size;
            // Directories get their child count from FileUtils.countSubFiles, which touches the
            // file system for every directory built here.
            info.subFileNum = OsConstants.S_ISDIR(structStat.st_mode)
                    ? FileUtils.countSubFiles(file) : 1;
            info.mimeType = MimeTypes.getMimeType(file);
            info.isDirectory = OsConstants.S_ISDIR(structStat.st_mode) ? true : false;
            info.lastModifiedTime = structStat.st_mtime * 1000;
            info.isHideFile = file.getName().length() > 0 && file.getName().charAt(0) == '.';
        } catch (ErrnoException e) {
            Logger.error("file obtain error: " + e.getMessage());
            info.fileSize = file.isDirectory() ? 0L : file.length();
            info.subFileNum =  file.isDirectory() ? FileUtils.countSubFiles(file) : 1;
            info.mimeType = MimeTypes.getMimeType(file);
            info.isDirectory = file.isDirectory();
            info.lastModifiedTime = file.lastModified();
            info.isHideFile = file.isHidden();
        }

        info.filePath = file.getAbsolutePath();
        info.fileName = file.getName();

        // isDataComplete keeps its default value of true.
        return info;
    }

    public static FileInfo obtain(Cursor cursor) {
        FileInfo info = new FileInfo();
        int columnIndex = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
        if (columnIndex != -1) {
            info.filePath = cursor.getString(columnIndex);
        }
        columnIndex = cursor.getColumnIndex(MediaStore.MediaColumns.MIME_TYPE);
        if (columnIndex != -1) {
            info.mimeType = cursor.getString(columnIndex);
        }
        columnIndex = cursor.getColumnIndex(MediaStore.MediaColumns.SIZE);
        if (columnIndex != -1) {
            info.fileSize = cursor.getLong(columnIndex);
        }
        columnIndex = cursor.getColumnIndex(MediaStore.MediaColumns.DATE_MODIFIED);
        if (columnIndex != -1) {
            info.lastModifiedTime = cursor.getLong(columnIndex);
        }
        columnIndex = cursor.getColumnIndex("isTitle");// 添加图片标题项
        if (columnIndex != -1) {
            info.isTitle = cursor.getInt(columnIndex);
        }
        columnIndex = cursor.getColumnIndex("imageTimeTitle");// 添加图片标题项
        if (columnIndex != -1) {
            info.imageTimeTitle = cursor.getString(columnIndex);
        }

        // File lookups happen only when a path was read. If the file does not exist, the name
        // stays null and isDirectory stays false.
        if (!TextUtils.isEmpty(info.filePath)) {
            File file = new File(info.filePath);
            if (file.exists()) {
                info.isDirectory = file.isDirectory();
                info.fileName = file.getName();
            }
            // The MIME type is derived from the path only when the cursor gave none.
            if (TextUtils.isEmpty(info.mimeType) && !TextUtils.isEmpty(info.filePath)) {
                info.mimeType = MimeTypes.getMimeType(file);
            }
        }

        return info;
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them. Booleans come back as
     * bytes, where any nonzero value means true.
     */
    public FileInfo(Parcel in) {
        mimeType = in.readString();
        fileName = in.readString();
        filePath = in.readString();
        lastModifiedTime = in.readLong();
        fileSize = in.readLong();
        subFileNum = in.readInt();
        isDrm = in.readByte() != 0;
        DrmType = in.readString();
        isHideFile = in.readByte() != 0;
        isFavorite = in.readByte() != 0;
        isDirectory = in.readByte() != 0;
        isSelect = in.readByte() != 0;
        isTitle = in.readInt();
        imageTimeTitle = in.readString();
        titleCount = in.readInt();
        isDataComplete = in.readByte() != 0;

    }

    public static final Creator<FileInfo> CREATOR = new Creator<FileInfo>() {
        @Override
        public FileInfo createFromParcel(Parcel in) {
            return new FileInfo(in);
        }

        @Override
        public FileInfo[] newArray(int size) {
            return new FileInfo[size];
        }
    };

    @Override
    public int describeContents() {
        // The parcel carries no file descriptors, so no content flags are set.
        return 0;
    }

    @Override
    public void writeToParcel(@NonNull Parcel parcel, int i) {
        parcel.writeString(mimeType);
        parcel.writeString(fileName);
        parcel.writeString(filePath);
        parcel.writeLong(lastModifiedTime);
        parcel.writeLong(fileSize);
        parcel.writeInt(subFileNum);
        // Booleans are written as a single byte, 1 or 0, matching the reads in the Parcel
        // constructor.
        parcel.writeByte((byte) (isDrm ? 1 : 0));
        parcel.writeString(DrmType);
        parcel.writeByte((byte) (isHideFile ? 1 : 0));
        parcel.writeByte((byte) (isFavorite ? 1 : 0));
        parcel.writeByte((byte) (isDirectory ? 1 : 0));
        parcel.writeByte((byte) (isSelect ? 1 : 0));
        parcel.writeInt(isTitle);
        parcel.writeString(imageTimeTitle);
        parcel.writeInt(titleCount);
        parcel.writeByte((byte) (isDataComplete ? 1 : 0));
    }
}
