/*
 * A value object that Android can carry in a Parcel, for example inside an Intent or Bundle.
 * writeToParcel and CREATOR must handle the six fields in the same order.
 */
package com.obdarel.filemanager.task;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Progress of a file operation: done and total units, the current file's name, the operation
 * type and the counts shown as text.
 */
public class ProgressInfo implements Parcelable {

    public int progress;
    public int total;
    public String message;
    public int type;
    public String currentCount;
    public String totalCount;

    /**
     * Leaves message and both count texts null, so readers must allow for null there.
     */
    public ProgressInfo(int progress, int total, int type) {
        this(progress, total, null, type, null, null);
    }

    public ProgressInfo(int progress, int total, String message, int type, String currentCount, String totalCount) {
        this.progress = progress;
        this.total = total;
        this.message = message;
        this.type = type;
        this.currentCount = currentCount;
        this.totalCount = totalCount;
    }

    public int getProgress() {
        return progress;
    }

    public int getTotal() {
        return total;
    }

    public String getMessage() {
        return message;
    }

    public String getCurrentCount() {
        return currentCount;
    }

    public String getTotalCount() {
        return totalCount;
    }

    /**
     * getOperationType and getTaskType both return the same type field.
     */
    public int getOperationType() {
        return type;
    }

    public int getTaskType() {
        return type;
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no flags are set.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order here must match the reads in createFromParcel. progress, total and type are
        // all ints, so reordering one side would swap their values without any error.
        dest.writeInt(progress);
        dest.writeInt(total);
        dest.writeString(message);
        dest.writeInt(type);
        dest.writeString(currentCount);
        dest.writeString(totalCount);
    }

    public static final Creator<ProgressInfo> CREATOR = new Creator<ProgressInfo>() {
        @Override
        public ProgressInfo createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so the reads run in the order written. That
            // order matches both writeToParcel and the parameter order of the six-argument
            // constructor.
            return new ProgressInfo(in.readInt(), in.readInt(), in.readString(), in.readInt(), in.readString(), in.readString());
        }

        @Override
        public ProgressInfo[] newArray(int size) {
            // The entries start null.
            return new ProgressInfo[size];
        }
    };
}
