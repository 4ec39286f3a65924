/*
 * Click handler that dismisses the anchor picker by setting activeDialog to NONE.
 */
package com.lorbezo.ai.ui.dev.pagviewer

internal class AnchorPickerDialogClose(
    private val controller: CropController
) : () -> Unit {
    override fun invoke() {
        controller.activeDialog = CropDialog.NONE
    }
}
