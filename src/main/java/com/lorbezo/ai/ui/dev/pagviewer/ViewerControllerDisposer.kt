/*
 * Serves as a DisposableEffect result, so leaving composition calls release on the held viewer
 * controller.
 */
package com.lorbezo.ai.ui.dev.pagviewer

import androidx.compose.runtime.DisposableEffectResult

internal class ViewerControllerDisposer(
    private val controller: ViewerController,
) : DisposableEffectResult {
    override fun dispose() = controller.release()
}
