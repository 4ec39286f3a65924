/*
 * Close handler for the named asset picker that sets activeDialog to NONE.
 */
package com.lorbezo.ai.ui.dev.pagviewer

internal class NamedAssetPickerClose(
    private val controller: CropController
) : () -> Unit {
    override fun invoke() {
        controller.activeDialog = CropDialog.NONE
    }
}
