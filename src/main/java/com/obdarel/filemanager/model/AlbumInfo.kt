/*
 * Mutable album record; its lateinit strings throw if read before being set.
 */
package com.obdarel.filemanager.model

class AlbumInfo {
    lateinit var coverName: String
    var lastModifiedTime: Long = 0L
    lateinit var coverImagePath: String
    var subImageCounts: Int = 0
    lateinit var albumFilePath: String
}
