package com.lorbezo.ai.ui.vip.mymember

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.snapshotFlow

/**
 * Flags and listSize are fixed for this call, so the caller must restart it when they change. With
 * 10 items it fires at index 8.
 */
internal suspend fun observeLoadMore(
    listState: LazyListState,
    listSize: Int,
    hasMore: Boolean,
    refreshing: Boolean,
    loadingMore: Boolean,
    onLoadMore: () -> Unit
) {
    // Triggers loading once the last visible item is within two items of the list end.
    snapshotFlow { listState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: -1 }
        .collect { lastVisible ->
            if (listSize > 0 && hasMore && !refreshing && !loadingMore && lastVisible >= listSize - 2) {
                onLoadMore()
            }
        }
}
