/*
 * Starts a logout request on the view-model scope and exposes its progress as a UiState flow that
 * the repository receives and updates.
 */
package com.lorbezo.ai.mine

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.lorbezo.ai.bean.ResultBean
import com.lorbezo.ai.network.UiState
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class LogoutViewModel(application: Application) : AndroidViewModel(application) {
    private val repo = MineRepository()

    /**
     * Reads Loading from creation, even before logout is called.
     */
    val logoutState = MutableStateFlow<UiState<ResultBean<Unit>>>(UiState.Loading)

    fun logout() {
        viewModelScope.launch {
            repo.logout(logoutState)
        }
    }
}
