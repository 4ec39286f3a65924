/*
 * Loads the detail page after the current one through the activity and appends it to the list. It
 * shares the requesting, refreshing and loading-more states with the detail refresh action.
 */
package com.lorbezo.ai.ui.vip.mypoints

import androidx.compose.runtime.MutableState

private class DetailLoadNextPageAction(
    private val detailCurrentPageNo: MutableState<Int>,
    private val activity: MyPointsActivity,
    private val detailRequestingPageNo: MutableState<Int>,
    private val detailRefreshing: MutableState<Boolean>,
    private val detailLoadingMore: MutableState<Boolean>,
) : () -> Unit {

    override fun invoke() {
        // The page number is one past the current page, so with current page 3 this requests page
        // 4, added after the existing rows.
        activity.requestDetailPage(
            detailRequestingPageNo = detailRequestingPageNo,
            detailRefreshing = detailRefreshing,
            detailLoadingMore = detailLoadingMore,
            pageNo = detailCurrentPageNo.value + 1,
            replace = false,
            append = true,
        )
    }
}
