/*
 * Callback that turns on useCurrentRenderProgress before calling replay on the controller, then
 * clears the active dialog.
 */
package com.lorbezo.ai.ui.dev.pagviewer

internal class ProgressDialogReplayAction(
    private val controller: CropController,
) : () -> Unit {
    override fun invoke() {
        controller.useCurrentRenderProgress = true
        controller.replay()
        controller.activeDialog = CropDialog.NONE
    }
}
