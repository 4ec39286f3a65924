package com.lorbezo.ai.ui.vip.member

import com.lorbezo.ai.bean.ResultBean
import com.lorbezo.ai.bean.VipInfo
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST

/**
 * VIP会员服务接口，定义与VIP会员相关的网络请求方法
 * 使用Retrofit注解定义API端点和请求参数
 */
interface VipMemberService {
    
    /**
     * 获取VIP产品列表
     * @param request VIP产品查询请求参数
     * @return 返回包含VIP产品列表的响应结果
     */
    @POST("/app-api/pay/wallet-recharge/vipProducts")
    suspend fun fetchVipProduct(@Body request: VipProductRequest): ResultBean<List<VipProductResponse>>

    /**
     * 获取用户VIP信息
     * @return 返回用户VIP会员信息
     */
    @GET("/app-api/pay/wallet/getVipInfo")
    suspend fun getVipInfo(): ResultBean<VipInfo>

    /**
     * 创建VIP订单
     * @param request 创建订单请求参数
     * @return 返回创建订单的响应结果
     */
    @POST("/app-api/pay/wallet-recharge/create")
    suspend fun createOrder(
        @Body request: CreateOrderRequest
    ): ResultBean<CreateOrderResponse>

    /**
     * 提交支付订单
     * @param request 提交支付请求参数
     * @return 返回支付提交的响应结果
     */
    @POST("app-api/pay/order/submit")
    suspend fun submitOrder(
        @Body request: SubmitOrderRequest
    ): ResultBean<SubmitOrderResponse>
}
