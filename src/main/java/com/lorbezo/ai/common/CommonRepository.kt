/*
 * Fetches system configuration: the lazily built Retrofit service makes the request, and the
 * inherited executeWithState runs it together with the caller's state flow.
 */
package com.lorbezo.ai.common

import com.lorbezo.ai.bean.ResultBean
import com.lorbezo.ai.bean.SysConfigInfo
import com.lorbezo.ai.network.BaseRepository
import com.lorbezo.ai.network.NetworkClient
import com.lorbezo.ai.network.UiState
import kotlinx.coroutines.flow.MutableStateFlow

class CommonRepository : BaseRepository() {
    /**
     * Built on first use, not when the repository is constructed.
     */
    private val commonService: CommonService by lazy {
        NetworkClient.createService(CommonService::class.java)
    }

    suspend fun getSysConfigInfo(
        state: MutableStateFlow<UiState<ResultBean<SysConfigInfo>>>
    ): ResultBean<SysConfigInfo>? {
        return executeWithState({
            commonService.getSysConfigInfo()
        }, state)
    }
}
