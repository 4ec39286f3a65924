/*
 * A Boolean function object that writes into a Compose MutableState, so readers of that state
 * recompose when processing starts or stops.
 */
package com.lorbezo.ai.ui.digital.speach

import androidx.compose.runtime.MutableState

private class SetVideoProcessingState(
    private val isVideoProcessingDelegate: MutableState<Boolean>,
) : (Boolean) -> Unit {
    override fun invoke(processing: Boolean) {
        isVideoProcessingDelegate.value = processing
    }
}
