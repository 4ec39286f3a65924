/*
 * Holds the result of creating an order. Both identifiers are nullable, so callers must handle
 * missing values.
 */
package com.lorbezo.ai.ui.vip.point

data class VipPointCreateOrderResponse(
    val id: String?,
    val payOrderId: String?
)
