/*
 * Close handler for the layer info dialog that sets activeDialog to NONE.
 */
package com.lorbezo.ai.ui.dev.pagviewer

internal class LayerInfoClose(
    private val controller: CropController
) : () -> Unit {
    override fun invoke() {
        controller.activeDialog = CropDialog.NONE
    }
}
