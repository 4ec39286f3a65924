/*
 * Footer item for the purchase-records list that passes the loading-more and has-more flags to the
 * activity's ListFooter.
 */
package com.lorbezo.ai.ui.vip.mypoints

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

@Composable
internal fun LazyItemScope.PurchaseRecordsFooter(
    activity: MyPointsActivity,
    isLoadingMore: Boolean,
    hasMore: Boolean,
) {
    activity.ListFooter(isLoadingMore, hasMore)
}
