/*
 * Sets activeDialog to NONE, then has the controller apply the recommended ratio for the current
 * asset.
 */
package com.lorbezo.ai.ui.dev.pagviewer

internal class ControlCenterApplyRecommendedRatio(
    private val controller: CropController
) : () -> Unit {
    override fun invoke() {
        controller.activeDialog = CropDialog.NONE
        controller.applyRecommendedRatioForCurrentAsset()
    }
}
