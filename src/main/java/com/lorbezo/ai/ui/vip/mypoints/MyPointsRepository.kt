/*
 * Fetches points purchase records and points details over the network. Each method passes the
 * service call and the caller's state flow to executeWithState, and returns whatever that helper
 * returns, which may be null.
 */
package com.lorbezo.ai.ui.vip.mypoints

import com.lorbezo.ai.bean.ResultBean
import com.lorbezo.ai.network.BaseRepository
import com.lorbezo.ai.network.NetworkClient
import com.lorbezo.ai.network.UiState
import kotlinx.coroutines.flow.MutableStateFlow

class MyPointsRepository : BaseRepository() {
    
    /**
     * Created on first use, so NetworkClient builds the Retrofit service only when a fetch is
     * first made.
     */
    private val myPointsService: MyPointsService by lazy {
        NetworkClient.createService(MyPointsService::class.java)
    }
    
    /**
     * 获取积分购买记录（使用 BaseRepository 的通用方法）
     */
    suspend fun fetchPurchaseRecords(
        request: MyPointsRequest,
        state: MutableStateFlow<UiState<ResultBean<PointsPurchaseRecordsData>>>
    ): ResultBean<PointsPurchaseRecordsData>? {
        // The call is wrapped in a lambda so that executeWithState runs it rather than this
        // method.
        return executeWithState(
            { myPointsService.fetchPurchaseRecords(request) },
            state
        )
    }
    
    /**
     * 获取积分明细（使用 BaseRepository 的通用方法）
     */
    suspend fun fetchPointsDetails(
        request: MyPointsRequest,
        state: MutableStateFlow<UiState<ResultBean<PointsDetailsData>>>
    ): ResultBean<PointsDetailsData>? {
        return executeWithState(
            { myPointsService.fetchPointsDetails(request) },
            state
        )
    }
}
