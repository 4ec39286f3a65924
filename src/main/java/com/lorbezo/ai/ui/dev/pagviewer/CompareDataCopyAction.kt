/*
 * Copy handler that calls copyCurrentConfig and leaves the active dialog unchanged.
 */
package com.lorbezo.ai.ui.dev.pagviewer

internal class CompareDataCopyAction(
    private val controller: CropController
) : () -> Unit {
    override fun invoke() {
        controller.copyCurrentConfig()
    }
}
