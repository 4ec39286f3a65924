/*
 * Copy handler that calls copyCurrentConfig without changing the active dialog.
 */
package com.lorbezo.ai.ui.dev.pagviewer

internal class EditableBoundsCopyCurrent(
    private val controller: CropController
) : () -> Unit {
    override fun invoke() {
        controller.copyCurrentConfig()
    }
}
