/*
 * Click handler that sets activeDialog to NONE, then passes its stored anchor value to setAnchor.
 */
package com.lorbezo.ai.ui.dev.pagviewer

internal class AnchorPickerButtonAction(
    private val controller: CropController,
    private val anchor: Int
) : () -> Unit {
    override fun invoke() {
        controller.activeDialog = CropDialog.NONE
        controller.setAnchor(anchor)
    }
}
