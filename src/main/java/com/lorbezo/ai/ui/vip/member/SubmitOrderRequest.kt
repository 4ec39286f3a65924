package com.lorbezo.ai.ui.vip.member

/**
 * 提交订单接口数据类
 */
data class SubmitOrderRequest(
    val id: String,
    val channelCode: String,
    val displayMode: String? = "uri",
    val returnUrl: String? = "https://api.payment.example/admin-api/pay/wallet-recharge/update-paid"
)
