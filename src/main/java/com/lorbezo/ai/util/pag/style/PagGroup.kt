/*
 * Holds one style's PAG assets plus two looping cursors over the A and B lists; the current
 * getters return null when a cursor is out of range.
 */
package com.lorbezo.ai.util.pag.style

data class PagGroup(
    val styleId: Int = 0,
    val title: String?,
    val cover: PagModel = PagModel(),
    val titlePag: PagModel = PagModel(),
    val businessCardPag: List<PagModel> = emptyList(), // business-card 文件夹中的PAG列表
    val aPags: List<PagModel> = emptyList(),
    val bPags: List<PagModel> = emptyList(),
    var aCurrentIndex: Int = 0,
    var bCurrentIndex: Int = 0
) {
    fun getCurrentAPag(): PagModel? =
        if (aCurrentIndex in aPags.indices) aPags[aCurrentIndex] else null

    fun getCurrentBPag(): PagModel? =
        if (bCurrentIndex in bPags.indices) bPags[bCurrentIndex] else null

    /**
     * Wraps to 0 after the last entry, so index 2 of 3 becomes 0; an empty list leaves the index
     * unchanged.
     */
    fun moveToNextAPag(): Int {
        if (aPags.isNotEmpty()) {
            aCurrentIndex = (aCurrentIndex + 1) % aPags.size
        }
        return aCurrentIndex
    }

    fun moveToNextBPag(): Int {
        if (bPags.isNotEmpty()) {
            bCurrentIndex = (bCurrentIndex + 1) % bPags.size
        }
        return bCurrentIndex
    }
}
