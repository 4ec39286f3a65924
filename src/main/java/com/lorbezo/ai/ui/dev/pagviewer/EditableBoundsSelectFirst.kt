/*
 * Handler bound to one EditableEntry that selects its bounds by passing entry.isText and
 * entry.index, then sets activeDialog to NONE.
 */
package com.lorbezo.ai.ui.dev.pagviewer

internal class EditableBoundsSelectFirst(
    private val controller: CropController,
    private val entry: CropController.EditableEntry
) : () -> Unit {
    override fun invoke() {
        controller.selectEditableBounds(entry.isText, entry.index)
        controller.activeDialog = CropDialog.NONE
    }
}
