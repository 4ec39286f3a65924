/*
 * Reacts to a failed compose by logging the message under the RecordFinishActivity tag and then
 * calling the activity's failure handler.
 */
package com.lorbezo.ai.ui.record

import com.lorbezo.ai.util.LogUtil
import kotlinx.coroutines.CoroutineScope

internal class CozeComposeErrorAction(
    private val message: String,
    private val activity: RecordFinishActivity,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(coroutineScope: CoroutineScope) {
        LogUtil.e("RecordFinishActivity", "doCompose failed: $message")
        activity.dealCozeFail()
    }
}
