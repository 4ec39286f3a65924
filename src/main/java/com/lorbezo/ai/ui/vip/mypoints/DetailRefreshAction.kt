/*
 * Reloads the detail list from page one and replaces its contents. It does nothing while a refresh
 * or load-more is already running.
 */
package com.lorbezo.ai.ui.vip.mypoints

import androidx.compose.runtime.MutableState

private class DetailRefreshAction(
    private val detailRefreshing: MutableState<Boolean>,
    private val detailLoadingMore: MutableState<Boolean>,
    private val detailHasMore: MutableState<Boolean>,
    private val activity: MyPointsActivity,
    private val detailRequestingPageNo: MutableState<Int>,
) : () -> Unit {

    override fun invoke() {
        // Returns early if either flag is set, so a refresh is never started on top of another
        // request for the same list.
        if (detailRefreshing.value || detailLoadingMore.value) {
            return
        }

        // Sets hasMore back to true before reloading, so paging can go on even after an earlier
        // load reached the last page.
        detailHasMore.value = true
        activity.requestDetailPage(
            detailRequestingPageNo = detailRequestingPageNo,
            detailRefreshing = detailRefreshing,
            detailLoadingMore = detailLoadingMore,
            pageNo = 1,
            replace = true,
            append = false,
        )
    }
}
