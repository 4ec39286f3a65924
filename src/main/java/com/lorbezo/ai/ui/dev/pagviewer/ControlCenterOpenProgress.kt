/*
 * Click handler that switches the controller's activeDialog to PROGRESS.
 */
package com.lorbezo.ai.ui.dev.pagviewer

internal class ControlCenterOpenProgress(
    private val controller: CropController
) : () -> Unit {
    override fun invoke() {
        controller.activeDialog = CropDialog.PROGRESS
    }
}
