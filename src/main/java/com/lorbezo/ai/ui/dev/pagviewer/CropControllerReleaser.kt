/*
 * Compose disposal hook that calls the controller's release when its DisposableEffect leaves
 * composition or restarts.
 */
package com.lorbezo.ai.ui.dev.pagviewer

import androidx.compose.runtime.DisposableEffectResult

class CropControllerReleaser(
    private val controller: CropController
) : DisposableEffectResult {
    override fun dispose() {
        controller.release()
    }
}
