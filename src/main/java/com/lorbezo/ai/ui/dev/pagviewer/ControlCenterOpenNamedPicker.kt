/*
 * Click handler that switches the controller's activeDialog to NAMED_PICKER.
 */
package com.lorbezo.ai.ui.dev.pagviewer

internal class ControlCenterOpenNamedPicker(
    private val controller: CropController
) : () -> Unit {
    override fun invoke() {
        controller.activeDialog = CropDialog.NAMED_PICKER
    }
}
