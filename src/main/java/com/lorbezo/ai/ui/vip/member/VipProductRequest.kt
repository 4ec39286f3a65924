package com.lorbezo.ai.ui.vip.member

/**
 * Request for the VIP package products of a platform
 */
data class VipProductRequest(
    val platform: String = "android",
    val productType: String? = "vip",
)
