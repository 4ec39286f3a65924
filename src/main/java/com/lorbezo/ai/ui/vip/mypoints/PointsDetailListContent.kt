/*
 * Fills a lazy list with one point-detail row per record, then, only when the list is non-empty,
 * appends a single footer that receives the loading-more and has-more flags.
 */
package com.lorbezo.ai.ui.vip.mypoints

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items

internal class PointsDetailListContent(
    private val list: List<PointRecordItem>,
    private val activity: MyPointsActivity,
    private val isLoadingMore: Boolean,
    private val hasMore: Boolean,
) : (LazyListScope) -> Unit {
    override fun invoke(lazyColumn: LazyListScope) {
        lazyColumn.items(list) { item -> activity.PointDetailItem(item) }
        if (list.isNotEmpty()) {
            lazyColumn.item(key = null, contentType = null) {
                with(PointsDetailFooter(activity, isLoadingMore, hasMore)) { invoke() }
            }
        }
    }
}
