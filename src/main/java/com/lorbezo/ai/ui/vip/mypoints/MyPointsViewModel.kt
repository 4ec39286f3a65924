/*
 * Builds paged requests for the points history and the points purchase records, then runs each
 * fetch in a coroutine tied to this view model's lifetime. Each fetch method hands its request and
 * its own state flow to the repository, so the screen collects results from myPointsState or
 * purchaseRecordsState, which both start as Loading.
 */
package com.lorbezo.ai.ui.vip.mypoints

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.lorbezo.ai.bean.ResultBean
import com.lorbezo.ai.network.UiState
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class MyPointsViewModel(application: Application) : AndroidViewModel(application) {

    private val repo = MyPointsRepository()

    val myPointsState: MutableStateFlow<UiState<ResultBean<PointsDetailsData>>> =
        MutableStateFlow(UiState.Loading)

    val purchaseRecordsState: MutableStateFlow<UiState<ResultBean<PointsPurchaseRecordsData>>> =
        MutableStateFlow(UiState.Loading)

    /**
     * With no arguments the request asks for page 1 with 20 items per page.
     */
    fun fetchPointsDetails(pageNo: Int = 1, pageSize: Int = 20) {
        val request = MyPointsRequest(
            pageSize = pageSize,
            pageNo = pageNo,
        )
        viewModelScope.launch {
            repo.fetchPointsDetails(
                request,
                myPointsState,
            )
        }
    }

    fun fetchPurchaseRecords(pageNo: Int = 1, pageSize: Int = 20) {
        val request = MyPointsRequest(
            pageSize = pageSize,
            pageNo = pageNo,
        )
        viewModelScope.launch {
            repo.fetchPurchaseRecords(
                request,
                purchaseRecordsState,
            )
        }
    }
}
