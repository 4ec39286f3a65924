/*
 * Sets activeDialog to NONE, then passes the stored item string to the controller's loadPag.
 */
package com.lorbezo.ai.ui.dev.pagviewer

internal class NamedAssetPickerLoad(
    private val controller: CropController,
    private val item: String
) : () -> Unit {
    override fun invoke() {
        controller.activeDialog = CropDialog.NONE
        controller.loadPag(item)
    }
}
