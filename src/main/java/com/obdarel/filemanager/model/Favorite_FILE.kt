/*
 * LitePal-persisted favorite entry whose equality and hashing depend only on its _data string.
 */
package com.obdarel.filemanager.model

import org.litepal.crud.LitePalSupport

class Favorite_FILE(var _data: String?) : LitePalSupport() {
    override fun equals(obj: Any?): Boolean {
        // Two entries with null _data count as equal, consistent with hashCode returning 0 for
        // null.
        return if (obj != null && obj is Favorite_FILE) obj._data == this._data else false
    }

    override fun hashCode(): Int {
        return _data?.hashCode() ?: 0
    }

    fun getData(): String? {
        return _data
    }

    /**
     * The parameter is non-null, so this setter cannot reset _data to null.
     */
    fun setData(args: String) {
        _data = args
    }
}
