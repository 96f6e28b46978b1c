/*
 * Holds a result made of a success flag, error code, error message and payload. fastjson
 * serializes it to JSON under the names given in the JSONField annotations, and it passes between
 * components as a Parcelable.
 */
package com.ralsalia.pcshare.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.alibaba.fastjson.annotation.JSONField;

public class ReturnData implements Parcelable {
    /**
     * Mapped to the JSON key isSuccess instead of the field name.
     */
    @JSONField(name = "isSuccess")
    public boolean success;
    @JSONField(name = "errorCode")
    public int errorCode;
    @JSONField(name = "errorMsg")
    public String errorMsg;
    @JSONField(name = "data")
    public Object data;


    public ReturnData() {

    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public void setData(Object data) {
        this.data = data;
    }

    public void setErrorMsg(String errorMsg) {
        this.errorMsg = errorMsg;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The boolean is stored as a byte, 1 or 0. The Parcel constructor reads the fields back in
        // this exact order, so both must change together.
        dest.writeByte(this.success ? (byte) 1 : (byte) 0);
        dest.writeInt(this.errorCode);
        dest.writeString(this.errorMsg);
    }

    public ReturnData(Parcel in) {
        this.success = in.readByte() != 0;
        this.errorCode = in.readInt();
        this.errorMsg = in.readString();
    }

    /**
     * The Parcelable contract needs this static CREATOR to rebuild instances and arrays from a
     * Parcel.
     */
    public static final Parcelable.Creator<ReturnData> CREATOR = new Parcelable.Creator<ReturnData>() {
        @Override
        public ReturnData createFromParcel(Parcel source) {
            return new ReturnData(source);
        }

        @Override
        public ReturnData[] newArray(int size) {
            return new ReturnData[size];
        }
    };
}
