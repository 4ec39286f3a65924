/*
 * Callback that clears the active dialog first, then applies the recommended ratio for the current
 * asset.
 */
package com.lorbezo.ai.ui.dev.pagviewer

internal class RatioSliderRecommendedAction(
    private val controller: CropController,
) : () -> Unit {
    override fun invoke() {
        controller.activeDialog = CropDialog.NONE
        controller.applyRecommendedRatioForCurrentAsset()
    }
}
