/*
 * Fills a lazy list with one card per purchase record, then adds a pagination footer after them.
 * The activity is passed in because both the card and the footer are rendered with it, and the
 * loading flags are forwarded only to the footer.
 */
package com.lorbezo.ai.ui.vip.mypoints

import androidx.compose.foundation.lazy.LazyListScope

internal class PurchaseRecordsLazyContent(
    private val list: List<PurchaseRecordItem>,
    private val activity: MyPointsActivity,
    private val isLoadingMore: Boolean,
    private val hasMore: Boolean,
) : (LazyListScope) -> Unit {
    override fun invoke(lazyListScope: LazyListScope): Unit {
        val listKeyFactory = PurchaseRecordKey
        // Same as the default contentType of items(): no content type
        val listContentTypeFactory: (PurchaseRecordItem) -> Any? = { null }
        
        lazyListScope.items(
            count = list.size,
            key = { index: Int -> listKeyFactory(list[index]) },
            contentType = { index -> listContentTypeFactory(list[index]) },
        ) { index ->
            val item = list[index]
            activity.PurchaseRecordItemCard(item)
        }
        
        // Footer: pagination loading state, only shown when there are records
        if (list.isNotEmpty()) {
            lazyListScope.item {
                PurchaseRecordsFooter(
                    activity = activity,
                    isLoadingMore = isLoadingMore,
                    hasMore = hasMore,
                )
            }
        }
    }
}
