package com.lorbezo.ai.ui.dev.pagviewer

import androidx.compose.runtime.MutableState

internal class RatioSliderChangeAction(
    private val controller: CropController,
    private val ratioState: MutableState<Float>,
) : (Float) -> Unit {
    override fun invoke(value: Float) {
        // Keeps the slider state and the controller's ratio width equal on every change.
        ratioState.value = value
        controller.setRatioWidth(value)
    }
}
