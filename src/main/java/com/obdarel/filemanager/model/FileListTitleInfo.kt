/*
 * List header entry, a FileInfo subclass, whose type marks a section title or an item title.
 * Parceling writes only the marker int 1, so listSize, itemFileInfo and type are not carried and
 * the Creator rebuilds a default instance.
 */
package com.obdarel.filemanager.model

import android.annotation.SuppressLint
import android.os.Parcel
import android.os.Parcelable

@SuppressLint("ParcelCreator")
class FileListTitleInfo : FileInfo() {
    var listSize: Int = 0
    var itemFileInfo: FileInfo? = null//show item title when type is ITEM_TITLE_TYPE

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(1)
    }

    /**
     * type : which kind of title, TITLE_TYPE or ITEM_TITLE_TYPE
     */
    var type: Int = 0

    companion object {
        const val TITLE_TYPE = 0
        const val ITEM_TITLE_TYPE = 1

        @JvmField
        val CREATOR = Creator()
    }

    class Creator : Parcelable.Creator<FileListTitleInfo> {
        override fun createFromParcel(parcel: Parcel): FileListTitleInfo? {
            // A marker of 0 yields null; since writeToParcel writes 1, a parcel written by this
            // class yields an instance.
            return if (parcel.readInt() != 0) {
                FileListTitleInfo()
            } else {
                null
            }
        }

        override fun newArray(size: Int): Array<FileListTitleInfo?> {
            return arrayOfNulls(size)
        }
    }
}
