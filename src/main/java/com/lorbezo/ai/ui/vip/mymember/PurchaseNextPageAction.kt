/*
 * Builds the load-more callback for the purchase list, passing its shared paging and loading flags
 * on to requestPurchasePage.
 */
package com.lorbezo.ai.ui.vip.mymember

import androidx.compose.runtime.MutableState

/**
 * The current page is read on each call, so after page 2 the next call asks for page 3, with reset
 * off and loadMore on.
 */
internal fun purchaseNextPageAction(
    activity: MyMemberActivity,
    purchaseCurrentPageNo: MutableState<Int>,
    purchaseRequestingPageNo: MutableState<Int>,
    purchaseRefreshing: MutableState<Boolean>,
    purchaseLoadingMore: MutableState<Boolean>,
): () -> Unit = {
    requestPurchasePage(
        activity = activity,
        requestingPageNo = purchaseRequestingPageNo,
        refreshing = purchaseRefreshing,
        loadingMore = purchaseLoadingMore,
        pageNo = purchaseCurrentPageNo.value + 1,
        reset = false,
        loadMore = true,
    )
}
