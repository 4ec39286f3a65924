/*
 * Creates the tab-click handler. It animates the pager to the given page over 320 ms with an eased
 * curve, using offset fraction 0 so the page lands fully aligned.
 */
package com.lorbezo.ai.ui.vip.mymember

import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.pager.PagerState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal fun pagerScrollAction(
    scope: CoroutineScope,
    pagerState: PagerState,
): (Int) -> Unit = { page ->
    scope.launch {
        // animateScrollToPage suspends until the animation ends, so it runs in a coroutine
        // launched from scope.
        pagerState.animateScrollToPage(
            page = page,
            pageOffsetFraction = 0f,
            animationSpec = tween(
                durationMillis = 320,
                easing = FastOutSlowInEasing,
            ),
        )
    }
}
