/*
 * A Boolean callback that writes its argument directly into the shared video-processing state.
 */
package com.lorbezo.ai.ui.digital.speach

import androidx.compose.runtime.MutableState

internal class VideoProcessingSetter(
    private val isVideoProcessing: MutableState<Boolean>,
) : (Boolean) -> Unit {
    override fun invoke(processing: Boolean) {
        isVideoProcessing.value = processing
    }
}
