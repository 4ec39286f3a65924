/*
 * Click handler that switches the controller's activeDialog to ANCHOR_PICKER, opening the anchor
 * picker.
 */
package com.lorbezo.ai.ui.dev.pagviewer

internal class ControlCenterOpenAnchorPicker(
    private val controller: CropController
) : () -> Unit {
    override fun invoke() {
        controller.activeDialog = CropDialog.ANCHOR_PICKER
    }
}
