/*
 * Click handler that switches the controller's activeDialog to RATIO_PICKER.
 */
package com.lorbezo.ai.ui.dev.pagviewer

internal class ControlCenterOpenRatioPicker(
    private val controller: CropController
) : () -> Unit {
    override fun invoke() {
        controller.activeDialog = CropDialog.RATIO_PICKER
    }
}
