/*
 * Holds the fields sent to submit an already created order for payment.
 */
package com.lorbezo.ai.ui.vip.point

/**
 * Omitted displayMode and returnUrl take their defaults, but an explicit null stays null.
 */
data class VipPointSubmitOrderRequest(
    val id: String,
    val channelCode: String,
    val displayMode: String? = "uri",
    val returnUrl: String? = "https://api.payment.example/admin-api/pay/wallet-recharge/update-paid"
)
