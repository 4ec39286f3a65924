/*
 * Copies the current config through the controller, then sets activeDialog to NONE.
 */
package com.lorbezo.ai.ui.dev.pagviewer

internal class ControlCenterCopyAndClose(
    private val controller: CropController
) : () -> Unit {
    override fun invoke() {
        controller.copyCurrentConfig()
        controller.activeDialog = CropDialog.NONE
    }
}
