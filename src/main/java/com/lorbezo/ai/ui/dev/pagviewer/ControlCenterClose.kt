/*
 * Close handler for the control center that sets activeDialog to NONE.
 */
package com.lorbezo.ai.ui.dev.pagviewer

internal class ControlCenterClose(
    private val controller: CropController
) : () -> Unit {
    override fun invoke() {
        controller.activeDialog = CropDialog.NONE
    }
}
