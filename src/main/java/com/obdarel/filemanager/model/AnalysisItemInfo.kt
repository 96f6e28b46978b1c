/*
 * Per-category size record holding a raw size and an optional display string for each of phone, SD
 * card and OTG, exposed as plain Java fields.
 */
package com.obdarel.filemanager.model

class AnalysisItemInfo {

    @JvmField
    var categoryId: Int = 0
    @JvmField
    var phoneCategorySize: Long = 0L
    @JvmField
    var sdCategorySize: Long = 0L
    @JvmField
    var otgCategorySize: Long = 0L
    @JvmField
    var phoneSizeStr: String? = null
    @JvmField
    var sdSizeStr: String? = null
    @JvmField
    var otgSizeStr: String? = null

}
