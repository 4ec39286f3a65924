/*
 * Callback that switches the controller's active dialog to COMPARE, replacing whichever dialog was
 * set.
 */
package com.lorbezo.ai.ui.dev.pagviewer

internal class ProgressDialogCompareAction(
    private val controller: CropController,
) : () -> Unit {
    override fun invoke() {
        controller.activeDialog = CropDialog.COMPARE
    }
}
