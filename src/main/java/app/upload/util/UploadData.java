package app.upload.util;

/**
 * What an upload task sends: a range of mobile_event ids ("record") or the events of a day, and
 * the files made from them on the way. UploadParams holds the fields.
 */
public abstract class UploadData {
    public String fileSize;
    public String splitListPath;

    public abstract String getAddParams();

    public abstract void setAddParams(String addParams);

    public abstract long getUnloadRecordId();

    public abstract String getDate();

    public abstract String getUrl();

    public abstract String getLocalPath();

    public abstract void setLocalPath(String localPath);

    public abstract String getSplitFilesDir();

    public abstract void setSplitFilesDir(String splitFilesDir);

    public abstract String getFileType();

    public abstract long getStartRecordId();

    public abstract long getEndRecordId();

    public String getType() {
        return getFileType();
    }

    public boolean isQueryById() {
        return "record".equals(getFileType());
    }

    public boolean isQueryAll() {
        return !isQueryById();
    }

    /**
     * The day whose events a non-record task sends.
     */
    public String getSourceKey() {
        return getDate();
    }

    public long getStartId() {
        return getStartRecordId();
    }

    public long getUnQueryId() {
        return getUnloadRecordId();
    }

    public long getEndId() {
        return getEndRecordId();
    }

    public String getUploadSize() {
        return fileSize;
    }

    public void setFileSize(String fileSize) {
        this.fileSize = fileSize;
    }

    public String getSplitListPath() {
        return splitListPath;
    }

    public void setSplitListPath(String splitListPath) {
        this.splitListPath = splitListPath;
    }
}
