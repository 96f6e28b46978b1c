/*
 * Carries the description of one upload (file location, type, record id range, failure count and
 * extra parameters) and lets it cross process boundaries as a Parcelable. writeToParcel and
 * CREATOR write and read the same thirteen fields in the same order, with CREATOR using the static
 * setters to fill a fresh instance. Identity rests on uploadId alone, which every new instance
 * fills with a random UUID unless a parcel supplies one. The Builder and the full constructor give
 * a second way to build instances, with different defaults for the record ids.
 */
package tct.gpdatahub.sdk.gpupload.upload;

import android.os.Parcel;
import android.os.Parcelable;

import app.upload.util.UploadData;

import java.util.UUID;

/**
 * 上传文件实体类
 *
 */
public class UploadParams extends UploadData implements Parcelable{

    /**
     * Each static setter assigns one field of the given instance and returns the value it was
     * passed; CREATOR uses them to rebuild an instance from a parcel.
     */
    public static long setEndRecordId(UploadParams uploadParams, long longValue) {
        uploadParams.endRecordId = longValue;
        return longValue;
    }

    public static long setUnloadRecordId(UploadParams uploadParams, long longValue) {
        uploadParams.unloadRecordId = longValue;
        return longValue;
    }

    public static String setUploadId(UploadParams uploadParams, String str) {
        uploadParams.uploadId = str;
        return str;
    }

    public static String setDate(UploadParams uploadParams, String str) {
        uploadParams.date = str;
        return str;
    }

    public static String setUrl(UploadParams uploadParams, String str) {
        uploadParams.url = str;
        return str;
    }

    public static String setLocalPath(UploadParams uploadParams, String str) {
        uploadParams.localPath = str;
        return str;
    }

    public static String setSplitFilesDir(UploadParams uploadParams, String str) {
        uploadParams.splitFilesDir = str;
        return str;
    }

    public static String setFileName(UploadParams uploadParams, String str) {
        uploadParams.fileName = str;
        return str;
    }

    public static String setFileType(UploadParams uploadParams, String str) {
        uploadParams.fileType = str;
        return str;
    }

    public static int setFailedTimes(UploadParams uploadParams, int intValue) {
        uploadParams.failedTimes = intValue;
        return intValue;
    }

    public static long setStartRecordId(UploadParams uploadParams, long longValue) {
        uploadParams.startRecordId = longValue;
        return longValue;
    }

    public static int setEventType(UploadParams uploadParams, int intValue) {
        uploadParams.eventType = intValue;
        return intValue;
    }

    public static String setAddParams(UploadParams uploadParams, String str) {
        uploadParams.addParams = str;
        return str;
    }

    /**
     * Set on every construction path, the Builder and the full constructor included;
     * createFromParcel overwrites it with the parcelled value, so an id survives a round trip.
     */
    public String uploadId = UUID.randomUUID().toString();


    /**
     * The no-argument constructor leaves the record ids at 0, while the Builder defaults them to
     * -1.
     */
    public int failedTimes = 0;
    public long startRecordId = 0;
    public long unloadRecordId = 0;
    public long endRecordId = 0;
    public int eventType = 0;
    public String date;
    public String url;
    public String localPath;
    public String splitFilesDir;
    public String fileName;
    public String fileType;
    public String addParams;

    public UploadParams() {

    }

    @Deprecated
    public int getEventType() {
        return eventType;
    }

    @Override
    public String getAddParams() {
        return addParams;
    }

    @Override
    public void setAddParams(String addParams) {
        this.addParams = addParams;
    }

    @Override
    public long getUnloadRecordId() {
        return unloadRecordId;
    }

    @Override
    public String getDate() {
        return date;
    }

    @Override
    public String getUrl() {
        return url;
    }

    @Override
    public String getLocalPath() {
        return localPath;
    }

    @Override
    public String getSplitFilesDir() {
        return splitFilesDir;
    }

    @Override
    public void setSplitFilesDir(String splitFilesDir) {
        this.splitFilesDir = splitFilesDir;
    }

    @Override
    public void setLocalPath(String localPath) {
        this.localPath = localPath;
    }

    @Override
    public String getFileType() {
        return fileType;
    }

    @Override
    public long getStartRecordId() {
        return startRecordId;
    }

    @Override
    public long getEndRecordId() {
        return endRecordId;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (UploadParams.class != obj.getClass()) {
            return false;
        }
        UploadParams other = (UploadParams) obj;
        if (uploadId == null ? other.uploadId == null : uploadId.equals(other.uploadId)) {
            return true;
        }
        return false;
    }

    @Override
    public int hashCode() {
        // A constant keeps equal objects on equal hashes, but it places every instance in the same
        // bucket of a hash-based collection.
        return 0;
    }

    @Override
    public String toString() {
        return "UploadParams [mUploadId=" + uploadId + ", mDate=" + date + ", mUrl=" + url + ", mLocalPath="
                + localPath + ", mSplitFilesDir=" + splitFilesDir + ", mFileName=" + fileName + ", mFileType=" + fileType + ", mFailedTimes="
                + failedTimes + ", mStartRecordId=" + startRecordId + ", mUnloadRecordId=" + unloadRecordId + ", mEndRecordId=" + endRecordId
                + ", mEventType=" + eventType + ", mAddParams=" + addParams + "]";
    }
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order is seven strings, an int, three longs, an int and a string;
        // createFromParcel must read in exactly this order, or values land in the wrong fields.
        dest.writeString(uploadId);
        dest.writeString(date);
        dest.writeString(url);
        dest.writeString(localPath);
        dest.writeString(splitFilesDir);
        dest.writeString(fileName);
        dest.writeString(fileType);
        dest.writeInt(failedTimes);
        dest.writeLong(startRecordId);
        dest.writeLong(unloadRecordId);
        dest.writeLong(endRecordId);
        dest.writeInt(eventType);
        dest.writeString(addParams);
    }

    /**
     * The platform looks up this static field by name to recreate instances on the receiving side.
     */
    public static final Creator<UploadParams> CREATOR = new Creator<UploadParams>() {


        @Override
        public UploadParams createFromParcel(Parcel source) {
            // The random id given at construction is replaced on the next line by the one read
            // from the parcel.
            UploadParams params = new UploadParams();
            setUploadId(params,source.readString());
            setDate(params,source.readString());
            setUrl(params,source.readString());
            setLocalPath(params,source.readString());
            setSplitFilesDir(params,source.readString());
            setFileName(params,source.readString());
            setFileType(params,source.readString());
            setFailedTimes(params,source.readInt());
            setStartRecordId(params,source.readLong());
            setUnloadRecordId(params,source.readLong());
            setEndRecordId(params,source.readLong());
            setEventType(params,source.readInt());
            setAddParams(params,source.readString());
            return params;
        }

        @Override
        public UploadParams[] newArray(int i) {
            return new UploadParams[i];
        }
    };

    /**
     * Only date, url, fileType and the three record ids have fluent setters; the other public
     * fields can be assigned directly before build, and otherwise stay null or 0.
     */
    public static class Builder {
        public String date = null;
        public String url = null;
        public String localPath = null;
        public String splitFilesDir = null;
        public String fileName = null;
        public String fileType = null;
        public int failedTimes = 0;
        /**
         * -1 for the three ids distinguishes a range the caller never set from the 0 used by the
         * no-argument constructor.
         */
        public long startRecordId = -1;
        public long unloadRecordId = -1;
        public long endRecordId = -1;
        public int eventType = 0;
        public String addParams = null;

        public Builder() {

        }

        public Builder setDate(String date) {
            this.date = date;
            return this;
        }

        public Builder setUrl(String url) {
            this.url = url;
            return this;
        }

        public Builder setFileType(String fileType) {
            this.fileType = fileType;
            return this;
        }

        public Builder setStartRecordId(long startRecordId) {
            this.startRecordId = startRecordId;
            return this;
        }

        public Builder setUnloadRecordId(long longValue) {
            this.unloadRecordId = longValue;
            return this;
        }

        public Builder setEndRecordId(long endRecordId) {
            this.endRecordId = endRecordId;
            return this;
        }

        public UploadParams build() {
            // Each build gives an instance with a fresh uploadId, so two builds with the same
            // values are not equal.
            return new UploadParams(date, url, localPath, splitFilesDir, fileName, fileType, failedTimes, startRecordId,
                    unloadRecordId, endRecordId, eventType, addParams);
        }
    }

    public UploadParams(String date, String url, String localPath, String splitFilesDir, String fileName, String fileType,
                        int failedTimes, long startRecordId, long unloadRecordId, long endRecordId, int eventType, String str) {
        this.date = date;
        this.url = url;
        this.localPath = localPath;
        this.splitFilesDir = splitFilesDir;
        this.fileName = fileName;
        this.fileType = fileType;
        this.failedTimes = failedTimes;
        this.startRecordId = startRecordId;
        this.unloadRecordId = unloadRecordId;
        this.endRecordId = endRecordId;
        this.eventType = eventType;
        this.addParams = str;
    }
}
