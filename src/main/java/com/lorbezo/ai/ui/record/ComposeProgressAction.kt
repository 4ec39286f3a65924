package com.lorbezo.ai.ui.record

import kotlinx.coroutines.CoroutineScope

/**
 * A percent of 120 shows as 99 and -5 shows as 0. Any value at or below lastProgress changes
 * nothing.
 */
internal class ComposeProgressAction(
    private val percent: Int,
    private val activity: RecordFinishActivity,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(coroutineScope: CoroutineScope) {
        // Progress only moves forward and stays below 100 until the save completes.
        val value = percent.coerceIn(0, 99)
        if (value > activity.lastProgress) {
            activity.lastProgress = value
            activity.binding.progressView.setProgress(value)
        }
    }
}
