/*
 * Exposes three interest-preference calls, fetching the options, saving a choice and reading the
 * user's saved choices, each handed to the inherited executeWithState as a suspend lambda along
 * with a state flow owned by the caller. Each method returns whatever executeWithState returns,
 * and the caller observes its own MutableStateFlow for the UiState of that request.
 */
package com.lorbezo.ai.mine

import com.lorbezo.ai.bean.MyPreferencesResponse
import com.lorbezo.ai.bean.PreferencesConfigResponse
import com.lorbezo.ai.bean.ResultBean
import com.lorbezo.ai.bean.SavePreferencesRequest
import com.lorbezo.ai.network.BaseRepository
import com.lorbezo.ai.network.NetworkClient
import com.lorbezo.ai.network.UiState
import kotlinx.coroutines.flow.MutableStateFlow

class InterestPreferencesRepository : BaseRepository() {
    /**
     * Built on first access, so creating the repository does not call NetworkClient until a
     * request runs.
     */
    private val vipService: InterestPreferencesService by lazy {
        NetworkClient.createService(InterestPreferencesService::class.java)
    }

    suspend fun fetchPreferencesConfig(
        state: MutableStateFlow<UiState<ResultBean<PreferencesConfigResponse>>>,
    ) = executeWithState(apiCall = { vipService.fetchPreferencesConfig() }, state = state)

    /**
     * The lambda captures the request, so the same object is sent as the POST body when the call
     * executes.
     */
    suspend fun savePreferences(
        request: SavePreferencesRequest,
        state: MutableStateFlow<UiState<ResultBean<Unit>>>,
    ) = executeWithState(apiCall = { vipService.savePreferences(request) }, state = state)

    suspend fun fetchMyPreferences(
        state: MutableStateFlow<UiState<ResultBean<MyPreferencesResponse>>>,
    ) = executeWithState(apiCall = { vipService.fetchMyPreferences() }, state = state)
}
