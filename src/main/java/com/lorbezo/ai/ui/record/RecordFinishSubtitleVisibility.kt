/*
 * Shows or hides the subtitle manager panel with a vertical slide, entering from one full height
 * below and leaving downward, each over 300 ms.
 */
package com.lorbezo.ai.ui.record

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.animation.core.tween
import androidx.compose.runtime.Composable

@Composable
internal fun RecordFinishSubtitleVisibility(
    visible: Boolean,
    activity: RecordFinishActivity,
) {
    AnimatedVisibility(
        visible = visible,
        enter = slideInVertically(
            initialOffsetY = { fullHeight -> fullHeight },
            animationSpec = tween(durationMillis = 300),
        ),
        exit = slideOutVertically(
            targetOffsetY = { fullHeight -> fullHeight },
            animationSpec = tween(durationMillis = 300),
        ),
    ) {
        // The returned content is invoked with this AnimatedVisibilityScope as its argument.
        SubtitleManagerContent(activity = activity).invoke(this)
    }
}
