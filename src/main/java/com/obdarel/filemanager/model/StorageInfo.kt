/*
 * Snapshot of total and used space for phone, SD card and OTG storage, held as raw numbers and
 * optional display strings, plus flags for whether SD and OTG are mounted.
 */
package com.obdarel.filemanager.model

class StorageInfo {
    var isSDMounted: Boolean = false
    var isOTGMounted: Boolean = false
    var phoneTotalSpace: Long = 0
    var sdTotalSpace: Long = 0
    var otgTotalSpace: Long = 0
    var phoneUsedSpace: Long = 0
    var sdUsedSpace: Long = 0
    var otgUsedSpace: Long = 0
    var phoneTotalSpaceStr: String? = null
    var sdTotalSpaceStr: String? = null
    var otgTotalSpaceStr: String? = null
    var phoneUsedSpaceStr: String? = null
    var sdUsedSpaceStr: String? = null
    var otgUsedSpaceStr: String? = null

}
