/*
 * Wraps HomeService calls for the home screen: home data is returned as an ApiResponse from
 * safeApiCall, while VIP info goes through executeWithState along with the caller's state flow.
 */
package com.lorbezo.ai.ui.home

import com.lorbezo.ai.bean.HomePageBean
import com.lorbezo.ai.bean.ResultBean
import com.lorbezo.ai.bean.VipInfo
import com.lorbezo.ai.network.ApiResponse
import com.lorbezo.ai.network.BaseRepository
import com.lorbezo.ai.network.NetworkClient
import com.lorbezo.ai.network.UiState
import kotlinx.coroutines.flow.MutableStateFlow

class HomeRepository : BaseRepository() {
    /**
     * Built on the first request, not when the repository is constructed.
     */
    private val homeService: HomeService by lazy {
        NetworkClient.createService(HomeService::class.java)
    }

    suspend fun getHomeData(): ApiResponse<ResultBean<List<HomePageBean>>> {

        return safeApiCall { homeService.getHomeData() }
    }

    suspend fun getVipInfo(state: MutableStateFlow<UiState<ResultBean<VipInfo>>>): ResultBean<VipInfo>?{

        return executeWithState({ homeService.getVipInfo() }, state)
    }
}
