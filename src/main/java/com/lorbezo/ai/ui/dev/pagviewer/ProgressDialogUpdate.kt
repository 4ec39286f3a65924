package com.lorbezo.ai.ui.dev.pagviewer

import androidx.compose.runtime.MutableState

internal class ProgressDialogUpdate(
    private val controller: CropController,
    private val progress: MutableState<Float>
) : (Float) -> Unit {
    override fun invoke(value: Float) {
        // Writes the same value to the dialog state and to controller.debugProgress.
        progress.value = value
        controller.debugProgress = value
    }
}
