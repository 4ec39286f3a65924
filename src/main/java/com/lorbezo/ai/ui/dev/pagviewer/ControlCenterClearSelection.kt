/*
 * Clears the editable selection first, and only then sets activeDialog to NONE.
 */
package com.lorbezo.ai.ui.dev.pagviewer

internal class ControlCenterClearSelection(
    private val controller: CropController
) : () -> Unit {
    override fun invoke() {
        controller.clearEditableSelection()
        controller.activeDialog = CropDialog.NONE
    }
}
