/*
 * Feeds the home screen: requestHomeData publishes the list to homeData, and getVipInfo lets the
 * repository drive infoState. Both run in viewModelScope, so they are cancelled when the ViewModel
 * is cleared.
 */
package com.lorbezo.ai.ui.home

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.lorbezo.ai.bean.HomePageBean
import com.lorbezo.ai.bean.ResultBean
import com.lorbezo.ai.bean.VipInfo
import com.lorbezo.ai.network.ApiResponse
import com.lorbezo.ai.network.UiState
import com.lorbezo.ai.util.LogUtil
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class HomeViewModel : ViewModel() {
    companion object {
        private const val TAG="HomeViewModel"
    }

    private val repo = HomeRepository()

    val homeData = MutableLiveData<List<HomePageBean>?>()

    /**
     * Starts as Loading, so collectors see loading even before getVipInfo is called.
     */
    val infoState = MutableStateFlow<UiState<ResultBean<VipInfo>>>(UiState.Loading)
    fun requestHomeData() {
        viewModelScope.launch {
            repo.getHomeData().let {
                when (it) {
                    is ApiResponse.Success -> {
                        // A Success response can still carry a nonzero business code; in that case
                        // homeData keeps its previous value.
                        if (it.data.code == 0) {
                            homeData.value = it.data.data
                        }
                    }

                    is ApiResponse.Error, ApiResponse.NetworkError -> {
                        LogUtil.i(TAG,"requestHomeData--->error-->")
                    }
                }
            }

        }
    }

    fun getVipInfo(){
        viewModelScope.launch {
            repo.getVipInfo(infoState)
        }
    }
}
