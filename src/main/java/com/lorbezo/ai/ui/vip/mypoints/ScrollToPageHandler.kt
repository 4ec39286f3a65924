/*
 * Scrolls a pager to a requested page with a 320 ms fast-out-slow-in animation, run in a coroutine
 * on the given scope.
 */
package com.lorbezo.ai.ui.vip.mypoints

import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.pager.PagerState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private class ScrollToPageHandler(
    private val scope: CoroutineScope,
    private val pagerState: PagerState,
) : (Int) -> Unit {

    override fun invoke(index: Int) {
        // A coroutine is launched because animateScrollToPage suspends and invoke does not, so
        // invoke returns before the scroll is done.
        scope.launch {
            pagerState.animateScrollToPage(
                page = index,
                animationSpec = tween(durationMillis = 320, easing = FastOutSlowInEasing),
            )
        }
    }
}
