/*
 * Holds one state flow per member query and fills it by launching repository fetches in
 * viewModelScope, so a fetch is cancelled when the view model is cleared. Both flows start at
 * Loading before any fetch, and each flow is handed to its repository call.
 */
package com.lorbezo.ai.ui.vip.mymember

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.lorbezo.ai.bean.ResultBean
import com.lorbezo.ai.network.UiState
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class MyMemberViewModel(application: Application) : AndroidViewModel(application) {
    private val repo = MyMemberRepository()

    val purchaseRecordsState = MutableStateFlow<UiState<ResultBean<MemberPurchaseRecordsData>>>(UiState.Loading)
    val memberDetailsState = MutableStateFlow<UiState<ResultBean<MemberDetailsData>>>(UiState.Loading)

    fun fetchPurchaseRecords(pageNo: Int = 1, pageSize: Int = 20) {
        // Platform keeps its default, and only the paging values come from the caller. For
        // example, fetchPurchaseRecords(2) asks for page 2 with 20 per page.
        val request = MyMemberRequest(pageSize = pageSize, pageNo = pageNo)
        viewModelScope.launch {
            repo.fetchPurchaseRecords(request, purchaseRecordsState)
        }
    }

    fun fetchMemberDetails(pageNo: Int = 1, pageSize: Int = 20) {
        val request = MyMemberRequest(pageSize = pageSize, pageNo = pageNo)
        viewModelScope.launch {
            repo.fetchMemberDetails(request, memberDetailsState)
        }
    }
}
