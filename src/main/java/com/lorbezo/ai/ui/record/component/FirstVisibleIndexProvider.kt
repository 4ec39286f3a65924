/*
 * Wraps a LazyListState as a no-argument function that returns its current first visible item
 * index.
 */
package com.lorbezo.ai.ui.record.component

import androidx.compose.foundation.lazy.LazyListState

/** 字幕列表滚动 effect 中的 `{ listState.firstVisibleItemIndex }` → class */
internal class FirstVisibleIndexProvider(
    private val listState: LazyListState
) : () -> Int {
    override fun invoke(): Int = listState.firstVisibleItemIndex
}
