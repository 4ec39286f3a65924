/*
 * Holds a points estimate; every field defaults to null, so a partly filled instance stays valid.
 */
package com.lorbezo.ai.ui.digital.speach

data class EstimatePointsResponse(
    val estimatedPoints: Int? = null,
    val estimatedSeconds: Int? = null,
    val unitPrice: Int? = null,
    val videoDigitalHuman: Boolean? = null,
    val textLength: Int? = null,
    val userValidPoints: Int? = null,
    val enough: Boolean? = null
)
