/*
 * Request body pairing a media URL with text, posted to estimatePoints.
 */
package com.lorbezo.ai.ui.digital.speach

data class EstimatePointsRequest(
    val mediaUrl: String,
    val text: String
)
