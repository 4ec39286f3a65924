/*
 * Switches activeDialog straight from the editable bounds view to PROGRESS.
 */
package com.lorbezo.ai.ui.dev.pagviewer

internal class EditableBoundsOpenProgress(
    private val controller: CropController
) : () -> Unit {
    override fun invoke() {
        controller.activeDialog = CropDialog.PROGRESS
    }
}
