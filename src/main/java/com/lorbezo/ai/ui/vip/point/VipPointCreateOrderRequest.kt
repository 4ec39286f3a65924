package com.lorbezo.ai.ui.vip.point

/**
 * 创建订单请求实体类
 *
 * 用于向服务器创建支付订单时的请求数据
 *
 * @property payPrice     支付金额
 * @property packageId    套餐ID，用于标识购买的套餐包
 */
data class VipPointCreateOrderRequest(
    val payPrice: Long,
    val packageId: Int
)
