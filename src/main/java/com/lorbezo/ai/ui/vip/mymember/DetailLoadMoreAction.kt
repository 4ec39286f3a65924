/*
 * Restarts the detail list at page one when invoked. It passes its own refreshing, loading-more
 * and page-number state holders to requestDetailPage, so both work on the same Compose state.
 */
package com.lorbezo.ai.ui.vip.mymember

import androidx.compose.runtime.MutableState

// Reloads detail records from the first page unless a request is already running.
internal class DetailLoadMoreAction(
    private val detailRefreshing: MutableState<Boolean>,
    private val detailLoadingMore: MutableState<Boolean>,
    private val detailHasMore: MutableState<Boolean>,
    private val activity: MyMemberActivity,
    private val detailRequestingPageNo: MutableState<Int>
) : () -> Unit {
    override fun invoke() {
            // Returns at once while either flag is true, so calling during a refresh or load-more
            // starts no second request.
            if (detailRefreshing.value || detailLoadingMore.value) return
            detailHasMore.value = true
            // Page 1 with reset true and loadMore false requests a first-page reload, not an
            // append.
            requestDetailPage(
                activity = activity,
                requestingPageNo = detailRequestingPageNo,
                refreshing = detailRefreshing,
                loadingMore = detailLoadingMore,
                pageNo = 1,
                reset = true,
                loadMore = false
            )
        }
}
