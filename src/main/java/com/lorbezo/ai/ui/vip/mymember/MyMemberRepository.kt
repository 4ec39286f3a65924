/*
 * Fetches the member purchase records and member details pages through a lazily created network
 * service. Each fetch hands its call and the caller's state flow to the inherited executeWithState
 * helper, and returns whatever that helper gives back, which may be null.
 */
package com.lorbezo.ai.ui.vip.mymember

import com.lorbezo.ai.bean.ResultBean
import com.lorbezo.ai.network.BaseRepository
import com.lorbezo.ai.network.NetworkClient
import com.lorbezo.ai.network.UiState
import kotlinx.coroutines.flow.MutableStateFlow

class MyMemberRepository : BaseRepository() {
    /**
     * Built on first use, so the network client creates the service only when a fetch first runs.
     */
    private val myMemberService: MyMemberService by lazy {
        NetworkClient.createService(MyMemberService::class.java)
    }

    suspend fun fetchPurchaseRecords(
        request: MyMemberRequest,
        state: MutableStateFlow<UiState<ResultBean<MemberPurchaseRecordsData>>>
    ): ResultBean<MemberPurchaseRecordsData>? {
        // The service call is passed as a lambda, so the helper decides when to invoke it.
        return executeWithState({ myMemberService.fetchPurchaseRecords(request) }, state)
    }

    suspend fun fetchMemberDetails(
        request: MyMemberRequest,
        state: MutableStateFlow<UiState<ResultBean<MemberDetailsData>>>
    ): ResultBean<MemberDetailsData>? {
        return executeWithState({ myMemberService.fetchMemberDetails(request) }, state)
    }
}
