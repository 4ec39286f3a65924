package com.lorbezo.ai.ui.vip.point

import com.lorbezo.ai.util.WeChatPay

/**
 * Display fields are nullable; consumers must handle their absence.
 */
data class VipPointSubmitOrderResponse(
    val status: String,
    val displayMode: String?,
    val displayContent: String?,
) {
    /**
     * 微信 App 渠道下 displayContent 是支付参数 JSON；为空或无法解析时返回 null。
     */
    fun toPayIInfo(): WeChatPay.PayInfo? = WeChatPay.parsePayInfo(displayContent)
}
