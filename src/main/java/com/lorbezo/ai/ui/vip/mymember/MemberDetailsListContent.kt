/*
 * Fills a lazy list with one card per member detail item, then a footer row for the load-more
 * state, drawing both through the activity's composables.
 */
package com.lorbezo.ai.ui.vip.mymember

import androidx.compose.foundation.lazy.LazyListScope

internal class MemberDetailsListContent(private val list: List<MemberDetailItem>, private val activity: MyMemberActivity, private val isLoadingMore: Boolean, private val hasMore: Boolean) : (LazyListScope) -> Unit {
    override fun invoke(scope: LazyListScope) {
        // Each row is keyed by its item's id, or by the item's hash code when the id is null.
        scope.items(
            count = list.size,
            key = { index ->
                val item = list[index]
                item.id ?: item.hashCode()
            }
        ) { index ->
            val item = list[index]

            activity.MemberDetailItemCard(item)
        }
        // 加载更多状态
        if (list.isNotEmpty()) {
            // An empty list gets no footer, so no load-more row shows before any items exist.
            scope.item {
                activity.ListFooter(isLoadingMore, hasMore)
            }
        }
    }
}
