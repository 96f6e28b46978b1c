/*
 * Title and value pair sent through a Parcel, where writeToParcel writes title then value and the
 * Parcel constructor reads them back in that same order, so both must change together.
 */
package com.obdarel.filemanager.model

import android.os.Parcel
import android.os.Parcelable

class FileDetailInfo() : Parcelable {

    @JvmField
    var title: String? = null
    @JvmField
    var value: String? = null

    constructor(parcel: Parcel) : this() {
        // A null string written by writeToParcel reads back as null here.
        title = parcel.readString()
        value = parcel.readString()
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(title)
        parcel.writeString(value)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Naming the companion CREATOR gives Java the static CREATOR field that Parcelable lookup
     * expects.
     */
    companion object CREATOR : Parcelable.Creator<FileDetailInfo> {
        override fun createFromParcel(parcel: Parcel): FileDetailInfo {
            return FileDetailInfo(parcel)
        }

        override fun newArray(size: Int): Array<FileDetailInfo?> {
            return arrayOfNulls(size)
        }
    }

}
