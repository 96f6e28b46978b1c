/*
 * Groups per-category storage sizes for one storage mount and sums a single storage column across
 * all categories.
 */
package com.obdarel.filemanager.model

class AnalysisInfo {
    var storageMountId: Int = 0
    var storageInfoStr: String = ""
    var analysisItemInfoList: List<AnalysisItemInfo> = ArrayList<AnalysisItemInfo>()
    // 100 selects phone sizes, 101 SD card sizes, anything else OTG sizes
    fun getTotalCategorySize(type: Int): Long {
        // An empty list skips the loop and returns 0; for example, items with phone sizes 10 and 5
        // give 15 for type 100, while an unlisted type such as 0 sums the OTG column.
        var total: Long = 0
        if (analysisItemInfoList.size > 0) {
            for (itemInfo in analysisItemInfoList) {
                if (type == 100) {
                    total += itemInfo.phoneCategorySize
                } else if (type == 101) {
                    total += itemInfo.sdCategorySize
                } else {
                    total += itemInfo.otgCategorySize
                }
            }
        }
        return total;
    }
}
