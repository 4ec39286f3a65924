/*
 * Requests fullscreen video by storing a new FullscreenVideoPayload built from the url and an
 * optional bitmap, replacing any earlier payload in the shared state.
 */
package com.lorbezo.ai.ui.digital.speach

import android.graphics.Bitmap
import androidx.compose.runtime.MutableState
import com.lorbezo.ai.ui.digital.speach.component.FullscreenVideoPayload

internal class ShowFullscreenVideoAction(
    private val fullscreenVideoPayloadState: MutableState<FullscreenVideoPayload?>
) : (String, Bitmap?) -> Unit {
    override fun invoke(url: String, bitmap: Bitmap?) {
        fullscreenVideoPayloadState.value = FullscreenVideoPayload(url, bitmap)
    }
}
