package com.lorbezo.ai.ui.vip.point

/**
 * 点数产品响应实体类
 *
 * @property packageId  套餐ID，用于标识购买的套餐包
 * @property id         产品ID，唯一标识产品
 * @property productName 产品名称
 * @property price      价格
 * @property days       有效期天数
 * @property description 产品描述
 * @property productType 产品类型
 * @property pointNum   点数数量
 */
data class VipPointProductResponse(
    val packageId: Int?,
    val id: String?,
    val productName: String?,
    val price: Long?,
    val days: Int?,
    val description: String?,
    val productType: String?,
    val pointNum: Int?
)
