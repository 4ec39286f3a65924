package com.lorbezo.ai.ui.vip.mypoints

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.snapshotFlow

private suspend fun observeLoadMore(
    listState: LazyListState,
    listSize: Int,
    hasMore: Boolean,
    isRefreshing: Boolean,
    isLoadingMore: Boolean,
    onLoadMore: () -> Unit,
) {
    // Yields -1 when nothing is visible. The flags are fixed, so rerun this when they change.
    snapshotFlow { listState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: -1 }
        .collect { last ->
            // Ask for the next page once the last visible item is within two of the list end.
            if (listSize > 0 && hasMore && !isRefreshing && !isLoadingMore && last >= listSize - 2) {
                // With 20 items, this fires at last index 18, then again at 19.
                onLoadMore()
            }
        }
}
