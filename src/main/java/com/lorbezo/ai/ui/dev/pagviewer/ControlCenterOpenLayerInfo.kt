/*
 * Click handler that switches the controller's activeDialog to LAYER_INFO.
 */
package com.lorbezo.ai.ui.dev.pagviewer

internal class ControlCenterOpenLayerInfo(
    private val controller: CropController
) : () -> Unit {
    override fun invoke() {
        controller.activeDialog = CropDialog.LAYER_INFO
    }
}
