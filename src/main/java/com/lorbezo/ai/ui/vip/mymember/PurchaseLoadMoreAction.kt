/*
 * Restarts the purchase list at page one when invoked. It hands its refreshing, loading-more and
 * page-number state holders to requestPurchasePage, so the flags checked here are the same ones
 * that call receives.
 */
package com.lorbezo.ai.ui.vip.mymember

import androidx.compose.runtime.MutableState

// Reloads purchase records from the first page unless a request is already running.
internal class PurchaseLoadMoreAction(
    private val purchaseRefreshing: MutableState<Boolean>,
    private val purchaseLoadingMore: MutableState<Boolean>,
    private val purchaseHasMore: MutableState<Boolean>,
    private val activity: MyMemberActivity,
    private val purchaseRequestingPageNo: MutableState<Int>
) : () -> Unit {
    override fun invoke() {
            if (purchaseRefreshing.value || purchaseLoadingMore.value) return
            // Set before the request so the reloaded list starts out assumed to have further
            // pages.
            purchaseHasMore.value = true
            // Reset true with loadMore false asks for page 1 as a fresh reload, not an appended
            // page.
            requestPurchasePage(
                activity = activity,
                requestingPageNo = purchaseRequestingPageNo,
                refreshing = purchaseRefreshing,
                loadingMore = purchaseLoadingMore,
                pageNo = 1,
                reset = true,
                loadMore = false
            )
        }
}
