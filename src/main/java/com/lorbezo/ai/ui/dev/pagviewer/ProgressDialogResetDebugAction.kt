/*
 * Callback that sets the controller's debug progress to 0.0 and then clears the active dialog.
 */
package com.lorbezo.ai.ui.dev.pagviewer

internal class ProgressDialogResetDebugAction(
    private val controller: CropController,
) : () -> Unit {
    override fun invoke() {
        controller.setDebugProgress(0.0)
        controller.activeDialog = CropDialog.NONE
    }
}
