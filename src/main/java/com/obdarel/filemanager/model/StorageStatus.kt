/*
 * Int codes for storage events: mount, SD or OTG unmount, eject and finished scan.
 */
package com.obdarel.filemanager.model

class StorageStatus {
    companion object {
        const val MOUNTED = 1
        const val SDUNMOUNTED = 2
        const val SCANFINISHED = 3
        const val EJECTED = 4
        const val OTGUNMOUNTED = 5
    }
}
