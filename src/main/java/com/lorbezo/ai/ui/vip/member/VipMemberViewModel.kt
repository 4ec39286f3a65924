/*
 * Loads VIP products and membership info, and creates and submits VIP orders. Each public method
 * builds its request and launches a coroutine in viewModelScope that passes it, with the matching
 * state flow, to the repository. The returned results are discarded, so observers see outcomes
 * only through those flows. Nothing here assigns createOrderResponse, so callers must store it
 * after createOrder succeeds and before calling submitOrder.
 */
package com.lorbezo.ai.ui.vip.member

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.lorbezo.ai.bean.ResultBean
import com.lorbezo.ai.bean.VipInfo
import com.lorbezo.ai.network.UiState
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

/**
 * VIP会员管理视图模型类
 * 负责处理VIP会员相关业务逻辑和数据交互
 *
 * @param application 应用程序上下文
 */
class VipMemberViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * VIP会员数据仓库实例
     */
    private val repo: VipMemberRepository = VipMemberRepository()

    /**
     * VIP产品列表状态流
     */
    val vipProductState = MutableStateFlow<UiState<ResultBean<List<VipProductResponse>>>>(UiState.Loading)

    /**
     * VIP信息状态流
     */
    val vipInfoState = MutableStateFlow<UiState<ResultBean<VipInfo>>>(UiState.Loading)

    /**
     * 创建VIP订单状态流。下单前是空信息的 Error，页面据此不显示加载、也不提示。
     */
    val createOrderState = MutableStateFlow<UiState<ResultBean<CreateOrderResponse>>>(UiState.Error(""))

    /**
     * 提交VIP订单状态流，初始值同上
     */
    val submitOrderState = MutableStateFlow<UiState<ResultBean<SubmitOrderResponse>>>(UiState.Error(""))

    /**
     * 创建订单响应数据
     */
    var createOrderResponse: CreateOrderResponse? = null
    
    /**
     * 提交订单响应数据
     */
    var submitOrderResponse: SubmitOrderResponse? = null

    /**
     * 获取VIP产品列表
     */
    fun fetchVipProduct() {
        val request = VipProductRequest()
        viewModelScope.launch {
            repo.fetchVipProduct(request, vipProductState)
        }
    }

    /**
     * 获取VIP信息
     */
    fun fetchVipInfo() {
        viewModelScope.launch {
            repo.getVipInfo(vipInfoState)
        }
    }

    /**
     * 创建VIP订单
     */
    fun createOrder(payPrice: Long, packageId: Int) {
        // Arguments are positional, so their order must match CreateOrderRequest's constructor.
        val request = CreateOrderRequest(payPrice, packageId)
        viewModelScope.launch {
            repo.createOrder(request, createOrderState)
        }
    }

    /**
     * 提交VIP订单
     */
    fun submitOrder() {
        // Without a stored create response the order number becomes an empty string and the
        // request is still sent.
        val orderSn: String = createOrderResponse?.payOrderId ?: ""
        // The second field is the same literal on every submission, whatever order is sent.
        val request = SubmitOrderRequest(
            orderSn,
            "wx_app"
        )
        viewModelScope.launch {
            repo.submitOrder(request, submitOrderState)
        }
    }
}
