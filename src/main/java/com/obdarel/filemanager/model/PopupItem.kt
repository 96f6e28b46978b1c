/*
 * Holds one popup entry's name as a plain Java field.
 */
package com.obdarel.filemanager.model

class PopupItem {
    @JvmField
    var name: String? = null
}
