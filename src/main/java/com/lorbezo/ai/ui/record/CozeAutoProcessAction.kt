/*
 * Forwards an automatic-processing result to the activity, which handles it, and does nothing with
 * the coroutine scope it is given.
 */
package com.lorbezo.ai.ui.record

import com.lorbezo.ai.util.VideoAutoProcessResult
import kotlinx.coroutines.CoroutineScope

internal class CozeAutoProcessAction(
    private val activity: RecordFinishActivity,
    private val autoProcessResult: VideoAutoProcessResult,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(coroutineScope: CoroutineScope) {
        activity.handleVideoAutoProcessResult(autoProcessResult)
    }
}
