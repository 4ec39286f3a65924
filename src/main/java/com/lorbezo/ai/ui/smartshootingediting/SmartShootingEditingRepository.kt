/*
 * Fetches home data and VIP info through a lazily built service: getHomeData returns the
 * safeApiCall result to its caller, while getVipInfo hands a caller-owned flow to
 * executeWithState.
 */
package com.lorbezo.ai.ui.smartshootingediting

import com.lorbezo.ai.bean.ResultBean
import com.lorbezo.ai.bean.VipInfo
import com.lorbezo.ai.network.BaseRepository
import com.lorbezo.ai.network.NetworkClient
import com.lorbezo.ai.network.UiState

import kotlinx.coroutines.flow.MutableStateFlow

class SmartShootingEditingRepository : BaseRepository() {

    /**
     * Created on first request, not at construction.
     */
    private val service by lazy {
        NetworkClient.createService(SmartShootingEditingService::class.java)
    }

    suspend fun getHomeData() = safeApiCall {
        service.getHomeData()
    }

    suspend fun getVipInfo(state: MutableStateFlow<UiState<ResultBean<VipInfo>>>) = executeWithState(
        apiCall = { service.getVipInfo() },
        state = state
    )
}
