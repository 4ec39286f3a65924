/*
 * Reloads the purchase list from page one and replaces its contents. It does nothing while a
 * refresh or load-more is already running.
 */
package com.lorbezo.ai.ui.vip.mypoints

import androidx.compose.runtime.MutableState

private class PurchaseRefreshAction(
    private val purchaseRefreshing: MutableState<Boolean>,
    private val purchaseLoadingMore: MutableState<Boolean>,
    private val purchaseHasMore: MutableState<Boolean>,
    private val activity: MyPointsActivity,
    private val purchaseRequestingPageNo: MutableState<Int>,
) : () -> Unit {

    override fun invoke() {
        // Returns early if either flag is set, so a refresh is never started on top of another
        // request for the same list.
        if (purchaseRefreshing.value || purchaseLoadingMore.value) {
            return
        }

        // Sets hasMore back to true before reloading, so paging can go on even after an earlier
        // load reached the last page.
        purchaseHasMore.value = true
        activity.requestPurchasePage(
            purchaseRequestingPageNo = purchaseRequestingPageNo,
            purchaseRefreshing = purchaseRefreshing,
            purchaseLoadingMore = purchaseLoadingMore,
            pageNo = 1,
            replace = true,
            append = false,
        )
    }
}
