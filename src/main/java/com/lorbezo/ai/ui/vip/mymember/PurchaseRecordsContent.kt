/*
 * Fills a lazy list with one card per purchase record, then one footer row showing load-more
 * state. Keys let each row keep its identity across recompositions.
 */
package com.lorbezo.ai.ui.vip.mymember

import androidx.compose.foundation.lazy.LazyListScope

internal class PurchaseRecordsContent(
    private val list: List<MemberPurchaseRecordItem>,
    private val activity: MyMemberActivity,
    private val isLoadingMore: Boolean,
    private val hasMore: Boolean
) : (LazyListScope) -> Unit {
    override fun invoke(scope: LazyListScope) {
        // A record with a null id uses its hashCode as the key.
        scope.items(
                count = list.size,
                key = { index ->
                    val item = list[index]
                    item.id ?: item.hashCode()
                }
            ) { index ->
                activity.PurchaseRecordItemCard(item = list[index])
            }

            // An empty list gets no footer, so nothing is drawn beneath zero records.
            if (list.isNotEmpty()) {
                scope.item {
                    activity.ListFooter(
                        isLoadingMore = isLoadingMore,
                        hasMore = hasMore
                    )
                }
            }
    }
}
