package com.lorbezo.ai.ui.vip.member

/**
 * 提交订单响应数据 data 内容
 */
data class SubmitOrderResponse(
    val status: String,
    val displayMode: String?,
    val displayContent: String?
)
