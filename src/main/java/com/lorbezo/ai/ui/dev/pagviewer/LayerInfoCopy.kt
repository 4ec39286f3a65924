/*
 * Copy handler that calls copyCurrentConfig and leaves the layer info dialog open.
 */
package com.lorbezo.ai.ui.dev.pagviewer

internal class LayerInfoCopy(
    private val controller: CropController
) : () -> Unit {
    override fun invoke() {
        controller.copyCurrentConfig()
    }
}
