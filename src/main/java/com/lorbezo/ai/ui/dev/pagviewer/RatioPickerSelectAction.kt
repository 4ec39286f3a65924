package com.lorbezo.ai.ui.dev.pagviewer

internal class RatioPickerSelectAction(
    private val controller: CropController,
    private val ratio: Float,
) : () -> Unit {
    override fun invoke() {
        // The dialog is dismissed first; the picked ratio goes to setRatioWidth.
        controller.activeDialog = CropDialog.NONE
        controller.setRatioWidth(ratio)
    }
}
