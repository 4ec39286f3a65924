/*
 * Loops every 500 ms while the scope is active, turning the time since timerStartMs into an
 * estimated compose progress for the progress view.
 */
package com.lorbezo.ai.ui.record

import android.os.SystemClock
import com.lorbezo.ai.util.ComposeProgressEstimator
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive

internal suspend fun CoroutineScope.runComposeProgressTimer(activity: RecordFinishActivity, timerStartMs: Long) {
    with(activity) {
        while (isActive) {
            val elapsedInCompose = (SystemClock.uptimeMillis() - timerStartMs).coerceAtLeast(0L)
            val time_progress = ComposeProgressEstimator.fromElapsed(
                composePhaseStartProgress,
                elapsedInCompose,
                composeEstimatedDurationMs
            )
            // Only rises are applied, so a higher lastProgress set elsewhere is never pulled back
            // down by the estimate.
            if (time_progress > lastProgress) {
                lastProgress = time_progress
                binding.progressView.setProgress(lastProgress)
            }
            kotlinx.coroutines.delay(500)
        }
    }
}
