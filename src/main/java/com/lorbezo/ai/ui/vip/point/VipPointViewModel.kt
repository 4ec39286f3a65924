package com.lorbezo.ai.ui.vip.point

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.lorbezo.ai.bean.ResultBean
import com.lorbezo.ai.network.UiState
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class VipPointViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * The product state starts as Loading, so observers see Loading before the request runs. The
     * two order states start as an Error with an empty message (no order yet), which the screen
     * neither shows as loading nor toasts.
     */
    val vipProductState = MutableStateFlow<UiState<ResultBean<List<VipPointProductResponse>>>>(UiState.Loading)

    val createOrderState = MutableStateFlow<UiState<ResultBean<VipPointCreateOrderResponse>>>(UiState.Error(""))
    val submitOrderState = MutableStateFlow<UiState<ResultBean<VipPointSubmitOrderResponse>>>(UiState.Error(""))

    private val repo = VipPointRepository()

    fun fetchVipProduct() {
        val request = VipPointProductRequest()
        viewModelScope.launch {
            repo.fetchVipProduct(request, vipProductState)
        }
    }

    fun createOrder(payPrice: Long, packageId: Int) {

        val request = VipPointCreateOrderRequest(payPrice, packageId)
        viewModelScope.launch {
            repo.createOrder(request, createOrderState)
        }
    }

    var createOrderResponse: VipPointCreateOrderResponse? = null
    var submitOrderResponse: VipPointSubmitOrderResponse? = null

    /**
     * createOrderResponse must be set before this runs; otherwise the id sent is empty.
     */
    fun submitOrder() {
        val request = VipPointSubmitOrderRequest(
            id = createOrderResponse?.payOrderId ?: "",
            channelCode = "wx_app",
        )
        // Runs in viewModelScope, so the request is cancelled when the ViewModel is cleared.
        viewModelScope.launch {
            repo.submitOrder(request, submitOrderState)
        }
    }
}
