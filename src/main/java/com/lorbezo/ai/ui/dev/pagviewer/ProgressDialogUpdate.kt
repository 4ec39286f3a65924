package com.lorbezo.ai.ui.dev.pagviewer

import androidx.compose.runtime.MutableState

internal class ProgressDialogUpdate(
    private val controller: CropController,
    private val progress: MutableState<Float>
) : (Float) -> Unit {
    override fun invoke(value: Float) {
        // Writes the same value to the dialog state and to the controller's debug progress.
        progress.value = value
        controller.setDebugProgress(value.toDouble())
    }
}
