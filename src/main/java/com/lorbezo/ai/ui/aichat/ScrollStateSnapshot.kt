/*
 * Reads whether the list is scrolling and its first visible index, the pair
 * LoadOlderOnScrollCollector consumes.
 */
package com.lorbezo.ai.ui.aichat

import androidx.compose.foundation.lazy.LazyListState

internal class ScrollStateSnapshot(private val listState: LazyListState) : () -> Pair<Boolean, Int> {
    override fun invoke(): Pair<Boolean, Int> =
        listState.isScrollInProgress to listState.firstVisibleItemIndex
}
