package com.lorbezo.ai.ui.vip.member

import com.lorbezo.ai.bean.ResultBean
import com.lorbezo.ai.bean.VipInfo
import com.lorbezo.ai.network.BaseRepository
import com.lorbezo.ai.network.NetworkClient
import com.lorbezo.ai.network.UiState
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * VIP会员仓库类
 * 负责处理VIP会员相关的数据操作和网络请求
 */
class VipMemberRepository: BaseRepository() {
    /**
     * 懒加载初始化VIP会员服务接口实例
     */
    private val vipService by lazy { NetworkClient.createService(VipMemberService::class.java) }

    /**
     * 获取VIP会员产品列表
     *
     * @param request VIP会员产品请求参数
     * @param state UI状态流，用于更新请求结果
     * @return 返回VIP会员产品列表的结果包装对象
     */
    suspend fun fetchVipProduct(
        request: VipProductRequest,
        state: MutableStateFlow<UiState<ResultBean<List<VipProductResponse>>>>
    ): ResultBean<List<VipProductResponse>>? =
        executeWithState({ vipService.fetchVipProduct(request) }, state)

    /**
     * 获取VIP会员信息
     *
     * @param state UI状态流，用于更新请求结果
     * @return 返回VIP会员信息的结果包装对象
     */
    suspend fun getVipInfo(
        state: MutableStateFlow<UiState<ResultBean<VipInfo>>>
    ): ResultBean<VipInfo>? =
        executeWithState({ vipService.getVipInfo() }, state)

    /**
     * 创建VIP会员订单
     *
     * @param request 创建订单请求参数
     * @param state UI状态流，用于更新请求结果
     * @return 返回创建订单的结果包装对象
     */
    suspend fun createOrder(
        request: CreateOrderRequest,
        state: MutableStateFlow<UiState<ResultBean<CreateOrderResponse>>>
    ): ResultBean<CreateOrderResponse>? =
        executeWithState({ vipService.createOrder(request) }, state)

    /**
     * 提交VIP会员订单
     *
     * @param request 提交订单请求参数
     * @param state UI状态流，用于更新请求结果
     * @return 返回提交订单的结果包装对象
     */
    suspend fun submitOrder(
        request: SubmitOrderRequest,
        state: MutableStateFlow<UiState<ResultBean<SubmitOrderResponse>>>
    ): ResultBean<SubmitOrderResponse>? =
        executeWithState({ vipService.submitOrder(request) }, state)
}
