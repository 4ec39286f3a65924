/*
 * Releases a PAGView when a Compose effect leaves: it stops playback, then frees the view's cache.
 */
package com.lorbezo.ai.ui.smartshootingediting

import androidx.compose.runtime.DisposableEffectResult

import org.libpag.PAGView

private class PagViewDisposer(private val pagView: PAGView) : DisposableEffectResult {
    override fun dispose() {
        pagView.stop()
        pagView.freeCache()
    }
}
