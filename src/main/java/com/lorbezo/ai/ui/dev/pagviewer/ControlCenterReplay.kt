/*
 * Sets activeDialog to NONE before calling the controller's replay to restart playback.
 */
package com.lorbezo.ai.ui.dev.pagviewer

internal class ControlCenterReplay(
    private val controller: CropController
) : () -> Unit {
    override fun invoke() {
        controller.activeDialog = CropDialog.NONE
        controller.replay()
    }
}
