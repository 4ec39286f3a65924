package com.lorbezo.ai.ui.vip.point

import com.lorbezo.ai.bean.ResultBean

import retrofit2.http.Body
import retrofit2.http.POST

/**
 * VIP 点数产品服务接口
 *
 * 负责获取点数产品列表、创建订单和提交订单
 */
interface VipPointService {

    /**
     * 获取可用的 VIP 点数产品列表
     *
     * @param request 产品请求对象，包含平台类型和产品类型
     * @return        响应数据，包含产品列表信息
     */
    @POST("/app-api/pay/wallet-recharge/vipProducts")
    suspend fun fetchVipProduct(@Body request: VipPointProductRequest): ResultBean<List<VipPointProductResponse>>

    /**
     * 创建 VIP 点数订单
     *
     * @param request 创建订单请求对象，包含套餐ID和金额
     * @return        响应数据，包含订单ID
     */
    @POST("/app-api/pay/wallet-recharge/create")
    suspend fun createOrder(@Body request: VipPointCreateOrderRequest): ResultBean<VipPointCreateOrderResponse>

    /**
     * 提交 VIP 点数订单
     *
     * @param request 提交订单请求对象
     * @return        响应数据，包含支付信息
     */
    @POST("app-api/pay/order/submit")
    suspend fun submitOrder(@Body request: VipPointSubmitOrderRequest): ResultBean<VipPointSubmitOrderResponse>
}
