/*
 * Throwable handler that shows a short Toast with the error message, or a fixed text when the
 * message is null.
 */
package com.lorbezo.ai.ui.digital.speach

import android.content.Context
import android.widget.Toast

internal class ShowVideoErrorToast(
    private val context: Context,
) : (Throwable) -> Unit {
    override fun invoke(throwable: Throwable) {
        Toast.makeText(context, throwable.message ?: "视频处理失败", Toast.LENGTH_SHORT).show()
    }
}
