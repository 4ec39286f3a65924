/*
 * Handles a failed save by hiding the progress container and showing a toast that includes the
 * failure message.
 */
package com.lorbezo.ai.ui.record

import android.view.View
import kotlinx.coroutines.CoroutineScope

internal class ComposeErrorAction(
    private val activity: RecordFinishActivity,
    private val message: String,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(coroutineScope: CoroutineScope) {
        activity.binding.progressLl.visibility = View.GONE
        activity.toast("保存失败: $message")
    }
}
