/*
 * Click handler that switches the controller's activeDialog to COMPARE.
 */
package com.lorbezo.ai.ui.dev.pagviewer

internal class ControlCenterOpenCompare(
    private val controller: CropController
) : () -> Unit {
    override fun invoke() {
        controller.activeDialog = CropDialog.COMPARE
    }
}
