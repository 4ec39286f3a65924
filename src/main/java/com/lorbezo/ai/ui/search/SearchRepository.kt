/*
 * Wraps the script search request for the search screen. A lazily built service makes the call,
 * and the call is passed together with the caller's state flow to the base class's
 * executeWithState.
 */
package com.lorbezo.ai.ui.search

import com.lorbezo.ai.bean.ResultBean
import com.lorbezo.ai.bean.ScriptBeanList
import com.lorbezo.ai.bean.SearchBean
import com.lorbezo.ai.network.BaseRepository
import com.lorbezo.ai.network.NetworkClient
import com.lorbezo.ai.network.UiState
import kotlinx.coroutines.flow.MutableStateFlow

class SearchRepository : BaseRepository() {

    /**
     * Built on first use, so the service is created only when a search runs.
     */
    private val searchService: SearchService by lazy {
        NetworkClient.createService(SearchService::class.java)
    }

    suspend fun searchScript(
        searchBean: SearchBean,
        state: MutableStateFlow<UiState<ResultBean<ScriptBeanList>>>
    ): ResultBean<ScriptBeanList>? {
        return executeWithState(
            { searchService.searchScript(searchBean) },
            state
        )
    }

}
