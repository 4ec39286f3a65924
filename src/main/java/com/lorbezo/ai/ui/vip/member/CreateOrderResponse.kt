package com.lorbezo.ai.ui.vip.member

/**
 * 创建订单响应数据 data 内容
 */
data class CreateOrderResponse(
    val id: String?,
    val payOrderId: String?
)
