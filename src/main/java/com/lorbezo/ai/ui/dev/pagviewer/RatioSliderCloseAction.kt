/*
 * Callback that clears the controller's active dialog by setting it to NONE.
 */
package com.lorbezo.ai.ui.dev.pagviewer

internal class RatioSliderCloseAction(
    private val controller: CropController,
) : () -> Unit {
    override fun invoke() {
        controller.activeDialog = CropDialog.NONE
    }
}
