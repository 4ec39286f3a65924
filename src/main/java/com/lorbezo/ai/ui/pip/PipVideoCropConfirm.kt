/*
 * Serves as the crop-confirmed callback. It reads the selected template and launches a
 * PipVideoCropLaunch block in the given scope, passing it the template, the crop result, the
 * context and both callbacks.
 */
package com.lorbezo.ai.ui.pip

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class PipVideoCropConfirm(
    private val sharedViewModel: PipDesignSharedViewModel,
    private val scope: CoroutineScope,
    private val context: Context,
    private val onComplete: (PipTemplate, String, Boolean, Long, Long) -> Unit,
    private val onBakeVideoCrop: (PipVideoCropResult) -> VideoBakeOutput?,
) : (PipVideoCropResult) -> Unit {
    override fun invoke(result: PipVideoCropResult) {
        // Without a selected template, the result is dropped and nothing is launched.
        val tpl = sharedViewModel.selectedTemplate.value ?: return
        scope.launch(
            block = PipVideoCropLaunch(
                context = context,
                onComplete = onComplete,
                tpl = tpl,
                result = result,
                onBakeVideoCrop = onBakeVideoCrop,
            ),
        )
    }
}
