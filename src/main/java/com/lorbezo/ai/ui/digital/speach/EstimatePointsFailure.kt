/*
 * Wraps a no-argument failure callback that each execute call runs.
 */
package com.lorbezo.ai.ui.digital.speach

private class EstimatePointsFailure(
    private val onFailure: () -> Unit,
) {
    fun execute() {
        onFailure()
    }
}
