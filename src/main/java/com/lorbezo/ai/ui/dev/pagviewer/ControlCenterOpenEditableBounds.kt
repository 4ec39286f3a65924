/*
 * Click handler that switches the controller's activeDialog to EDITABLE_BOUNDS.
 */
package com.lorbezo.ai.ui.dev.pagviewer

internal class ControlCenterOpenEditableBounds(
    private val controller: CropController
) : () -> Unit {
    override fun invoke() {
        controller.activeDialog = CropDialog.EDITABLE_BOUNDS
    }
}
