package com.lorbezo.ai.ui.vip.point

/**
 * Display fields are nullable; consumers must handle their absence.
 */
data class VipPointSubmitOrderResponse(
    val status: String,
    val displayMode: String?,
    val displayContent: String?,
)
