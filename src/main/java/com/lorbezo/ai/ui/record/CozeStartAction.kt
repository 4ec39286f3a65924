/*
 * Starts the activity's compose progress timer with the total duration, in microseconds, given at
 * construction.
 */
package com.lorbezo.ai.ui.record

import kotlinx.coroutines.CoroutineScope

internal class CozeStartAction(
    private val activity: RecordFinishActivity,
    private val totalDurationUs: Long,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(coroutineScope: CoroutineScope) {
        activity.startComposeProgressTimer(totalDurationUs)
    }
}
