/*
 * Stores the points estimate before raising the dialog flag, so the dialog reads the new value
 * once it shows.
 */
package com.lorbezo.ai.ui.digital.speach

import androidx.compose.runtime.MutableState

internal class SetEstimatedPointsAndShowDialog(
    private val estimatedConsumePoints: MutableState<Int>,
    private val showPointsEstimateDialog: MutableState<Boolean>,
) : (Int) -> Unit {
    override fun invoke(points: Int) {
        estimatedConsumePoints.value = points
        showPointsEstimateDialog.value = true
    }
}
