/*
 * Close handler for the editable bounds dialog that sets activeDialog to NONE.
 */
package com.lorbezo.ai.ui.dev.pagviewer

internal class EditableBoundsClose(
    private val controller: CropController
) : () -> Unit {
    override fun invoke() {
        controller.activeDialog = CropDialog.NONE
    }
}
