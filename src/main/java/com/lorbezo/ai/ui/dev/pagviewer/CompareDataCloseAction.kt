/*
 * Close handler for the compare dialog that sets the controller's activeDialog to NONE.
 */
package com.lorbezo.ai.ui.dev.pagviewer

internal class CompareDataCloseAction(
    private val controller: CropController
) : () -> Unit {
    override fun invoke() {
        controller.activeDialog = CropDialog.NONE
    }
}
