package com.lorbezo.ai.ui.vip.point

/**
 * 点数产品请求实体类
 *
 * 用于获取可用点数产品时的请求参数
 *
 * @property platform    平台类型，默认为"android"
 * @property productType 产品类型，默认为"point"
 */
data class VipPointProductRequest(
    val platform: String = "android",
    val productType: String? = "point"
)
