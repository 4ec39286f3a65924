/*
 * Callback that turns on useCurrentRenderProgress first, so the compare snapshot refresh runs with
 * it on, then clears the active dialog.
 */
package com.lorbezo.ai.ui.dev.pagviewer

internal class ProgressDialogRefreshAction(
    private val controller: CropController,
) : () -> Unit {
    override fun invoke() {
        controller.useCurrentRenderProgress = true
        controller.refreshCompareDataSnapshot(true)
        controller.activeDialog = CropDialog.NONE
    }
}
