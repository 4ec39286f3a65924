/*
 * Loads the purchase page after the current one through the activity and appends it to the list.
 * It shares the requesting, refreshing and loading-more states with the purchase refresh action.
 */
package com.lorbezo.ai.ui.vip.mypoints

import androidx.compose.runtime.MutableState

private class PurchaseLoadNextPageAction(
    private val purchaseCurrentPageNo: MutableState<Int>,
    private val activity: MyPointsActivity,
    private val purchaseRequestingPageNo: MutableState<Int>,
    private val purchaseRefreshing: MutableState<Boolean>,
    private val purchaseLoadingMore: MutableState<Boolean>,
) : () -> Unit {

    override fun invoke() {
        // The page number is one past the current page, so with current page 3 this requests page
        // 4, added after the existing rows.
        activity.requestPurchasePage(
            purchaseRequestingPageNo = purchaseRequestingPageNo,
            purchaseRefreshing = purchaseRefreshing,
            purchaseLoadingMore = purchaseLoadingMore,
            pageNo = purchaseCurrentPageNo.value + 1,
            replace = false,
            append = true,
        )
    }
}
