/*
 * Spacer entry in a list of recent files, a FileInfo subclass whose type records whether it
 * separates folders or time groups. Only that type int goes through the Parcel, and the Creator
 * rebuilds the object from it.
 */
package com.obdarel.filemanager.model

import android.annotation.SuppressLint
import android.os.Parcel
import android.os.Parcelable
import androidx.annotation.IntDef

@SuppressLint("ParcelCreator")
class RecentItemSpaceInfo(@param:SpaceType private val spaceType: Int) : FileInfo() {

    /**
     * Starts as spaceType but stays mutable, and writeToParcel sends this current value rather
     * than spaceType.
     */
    var type: Int = 0

    init {
        type = spaceType
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(type)
    }

    class Creator : Parcelable.Creator<RecentItemSpaceInfo> {

        override fun createFromParcel(parcel: Parcel): RecentItemSpaceInfo {
            // The int read here skips the SpaceType lint check, so any value written comes back as
            // the type.
            return RecentItemSpaceInfo(parcel.readInt())
        }

        override fun newArray(size: Int): Array<RecentItemSpaceInfo?> {
            return arrayOfNulls(size)
        }
    }

    @Retention(AnnotationRetention.SOURCE)
    @IntDef(SPACE_TYPE_DIFF_FOLDER, SPACE_TYPE_DIFF_TIME)
    annotation class SpaceType

    companion object {
        const val SPACE_TYPE_DIFF_FOLDER = 1
        const val SPACE_TYPE_DIFF_TIME = 2

        @JvmField
        val CREATOR = Creator()
    }
}
