/*
 * Holds a possibly null point count and passes it to the success callback on execute.
 */
package com.lorbezo.ai.ui.digital.speach

private class EstimatePointsSuccess(
    private val onSuccess: (Int?) -> Unit,
    private val points: Int?,
) {
    fun execute() {
        onSuccess(points)
    }
}
