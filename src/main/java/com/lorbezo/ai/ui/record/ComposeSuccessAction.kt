/*
 * Finishes a successful compose by passing the path returned from embedAigcMarkerIfNeeded to a
 * gallery save, which is launched on the main dispatcher within the given scope.
 */
package com.lorbezo.ai.ui.record

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal class ComposeSuccessAction(
    private val activity: RecordFinishActivity,
    private val outputPath: String,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(coroutineScope: CoroutineScope) {
        val finalPath = activity.embedAigcMarkerIfNeeded(outputPath)
        coroutineScope.launch(
            context = Dispatchers.Main,
            block = SaveToGalleryAction(activity, finalPath),
        )
    }
}
