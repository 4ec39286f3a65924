/*
 * Handler bound to one EditableEntry that forwards entry.isText and entry.index to
 * selectEditableBounds, then sets activeDialog to NONE.
 */
package com.lorbezo.ai.ui.dev.pagviewer

internal class EditableBoundsSelectSecond(
    private val controller: CropController,
    private val entry: CropController.EditableEntry
) : () -> Unit {
    override fun invoke() {
        controller.selectEditableBounds(entry.isText, entry.index)
        controller.activeDialog = CropDialog.NONE
    }
}
