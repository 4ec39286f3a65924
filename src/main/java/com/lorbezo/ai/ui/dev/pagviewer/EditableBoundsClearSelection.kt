/*
 * Clears the editable selection on the controller, then sets activeDialog to NONE.
 */
package com.lorbezo.ai.ui.dev.pagviewer

internal class EditableBoundsClearSelection(
    private val controller: CropController
) : () -> Unit {
    override fun invoke() {
        controller.clearEditableSelection()
        controller.activeDialog = CropDialog.NONE
    }
}
