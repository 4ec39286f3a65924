/*
 * Callback that switches the controller's active dialog to EDITABLE_BOUNDS, replacing any dialog
 * set before.
 */
package com.lorbezo.ai.ui.dev.pagviewer

internal class ProgressDialogEditBoundsAction(
    private val controller: CropController,
) : () -> Unit {
    override fun invoke() {
        controller.activeDialog = CropDialog.EDITABLE_BOUNDS
    }
}
