/*
 * Passes a reported compose percentage straight to the activity's progress update, without
 * clamping it here.
 */
package com.lorbezo.ai.ui.record

import kotlinx.coroutines.CoroutineScope

internal class CozeProgressAction(
    private val activity: RecordFinishActivity,
    private val percent: Int,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(coroutineScope: CoroutineScope) {
        activity.updateComposeProgressFromCallback(percent)
    }
}
