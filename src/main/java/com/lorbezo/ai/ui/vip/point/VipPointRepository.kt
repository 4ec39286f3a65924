package com.lorbezo.ai.ui.vip.point

import com.lorbezo.ai.bean.ResultBean
import com.lorbezo.ai.network.BaseRepository
import com.lorbezo.ai.network.NetworkClient
import com.lorbezo.ai.network.UiState

import kotlinx.coroutines.flow.MutableStateFlow

/**
 * VIP 点数仓库类
 *
 * 负责处理点数产品获取、创建订单和提交订单的数据请求
 */
class VipPointRepository : BaseRepository() {

    /**
     * 懒加载 VIP 点数服务接口
     */
    private val vipPointService: VipPointService by lazy {
        // The service is created on first use, not when the repository is constructed.
        NetworkClient.createService(VipPointService::class.java)
    }

    /**
     * 获取可用的 VIP 点数产品列表
     *
     * 使用 Retrofit + BaseRepository 模式，自动更新状态流
     *
     * @param request     点数产品请求对象
     * @param state       状态流，用于同步请求状态
     * @return            产品列表响应
     */
    suspend fun fetchVipProduct(
        request: VipPointProductRequest,
        state: MutableStateFlow<UiState<ResultBean<List<VipPointProductResponse>>>>
    ): ResultBean<List<VipPointProductResponse>>? {
        // The service call is passed unevaluated, so no request is made until executeWithState
        // runs the lambda.
        return executeWithState(
            { vipPointService.fetchVipProduct(request) },
            state
        )
    }

    /**
     * 创建 VIP 点数订单
     *
     * 使用 Retrofit + BaseRepository 模式，自动更新状态流
     *
     * @param request    创建订单请求对象
     * @param state      状态流，用于同步请求状态
     * @return           订单响应
     */
    suspend fun createOrder(
        request: VipPointCreateOrderRequest,
        state: MutableStateFlow<UiState<ResultBean<VipPointCreateOrderResponse>>>
    ): ResultBean<VipPointCreateOrderResponse>? {
        // The caller's state flow is handed through, so the caller decides where this request's
        // states are observed.
        return executeWithState(
            { vipPointService.createOrder(request) },
            state
        )
    }

    /**
     * 提交 VIP 点数订单
     *
     * 使用 Retrofit + BaseRepository 模式，自动更新状态流
     *
     * @param request    提交订单请求对象
     * @param state      状态流，用于同步请求状态
     * @return           提交订单响应
     */
    suspend fun submitOrder(
        request: VipPointSubmitOrderRequest,
        state: MutableStateFlow<UiState<ResultBean<VipPointSubmitOrderResponse>>>
    ): ResultBean<VipPointSubmitOrderResponse>? {
        // The state type matches SubmitOrderStateCollector, which can collect this flow and start
        // payment on Success.
        return executeWithState(
            { vipPointService.submitOrder(request) },
            state
        )
    }
}
