/*
 * Follows the horizontal scroll offset and selects the frame whose center is nearest the viewport
 * center. The collect never ends, so the call suspends until its coroutine is cancelled.
 */
package com.lorbezo.ai.ui.cover

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshotFlow
import kotlin.math.roundToInt

/** 滚动时按中心对齐选中最近的帧 */
internal suspend fun snapToNearestFrame(
    scrollState: ScrollState,
    viewportWidthPx: Float,
    sidePaddingPx: Float,
    itemWidthPx: Float,
    viewModel: CoverStepTwoViewModel,
    frames: State<List<CoverFrame>>,
) {
    snapshotFlow { scrollState.value }
        .collect { scrollValue ->
            val size = frames.value.size
            if (size <= 0) return@collect
            val centerWithOffset = scrollValue + viewportWidthPx / 2f - sidePaddingPx
            // With a 1000 px viewport, 500 px side padding, 100 px items and scroll 250, the
            // center is 250, and (250 − 50) / 100 = 2 selects frame 2.
            val idx = ((centerWithOffset - itemWidthPx / 2f) / itemWidthPx)
                .roundToInt()
                .coerceIn(0, size - 1)
            viewModel.selectIndex(idx)
        }
}
