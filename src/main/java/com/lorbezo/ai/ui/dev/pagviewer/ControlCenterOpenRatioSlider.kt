/*
 * Click handler that switches the controller's activeDialog to RATIO_SLIDER.
 */
package com.lorbezo.ai.ui.dev.pagviewer

internal class ControlCenterOpenRatioSlider(
    private val controller: CropController
) : () -> Unit {
    override fun invoke() {
        controller.activeDialog = CropDialog.RATIO_SLIDER
    }
}
