/*
 * Builds the load-more callback for the detail list, passing its shared paging and loading flags
 * on to requestDetailPage.
 */
package com.lorbezo.ai.ui.vip.mymember

import androidx.compose.runtime.MutableState

/**
 * The current page is read each time the lambda runs, so a current page of 3 requests page 4.
 */
internal fun detailNextPageAction(
    activity: MyMemberActivity,
    detailCurrentPageNo: MutableState<Int>,
    detailRequestingPageNo: MutableState<Int>,
    detailRefreshing: MutableState<Boolean>,
    detailLoadingMore: MutableState<Boolean>,
): () -> Unit = {
    requestDetailPage(
        activity = activity,
        requestingPageNo = detailRequestingPageNo,
        refreshing = detailRefreshing,
        loadingMore = detailLoadingMore,
        pageNo = detailCurrentPageNo.value + 1,
        reset = false,
        loadMore = true,
    )
}
