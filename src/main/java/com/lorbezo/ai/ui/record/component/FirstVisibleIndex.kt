/*
 * Returns the list's current first visible item index, read fresh on each call.
 */
package com.lorbezo.ai.ui.record.component

import androidx.compose.foundation.lazy.LazyListState

internal class FirstVisibleIndex(
    private val listState: LazyListState
) : () -> Int {
    override fun invoke(): Int = listState.firstVisibleItemIndex
}
