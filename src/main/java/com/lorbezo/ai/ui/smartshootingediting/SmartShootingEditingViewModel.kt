/*
 * Loads home page sections and VIP info for the smart shooting editing screen. requestHomeData
 * fetches from the repository, and parse sorts the sections by their type tag into a
 * SmartShootingEditingUiState, which uiState exposes read-only. VIP info travels separately
 * through infoState, and the flow itself is handed to the repository call.
 */
package com.lorbezo.ai.ui.smartshootingediting

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.lorbezo.ai.bean.BannerBean
import com.lorbezo.ai.bean.HomePageBean
import com.lorbezo.ai.bean.ResultBean
import com.lorbezo.ai.bean.ScriptBean
import com.lorbezo.ai.bean.VipInfo
import com.lorbezo.ai.network.ApiResponse
import com.lorbezo.ai.network.UiState
import com.lorbezo.ai.util.LogUtil

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class SmartShootingEditingViewModel : ViewModel() {

    companion object {
        private const val TAG = "SmartShootingEditingVM"
    }

    private val repo = SmartShootingEditingRepository()

    private val _uiState = MutableStateFlow(SmartShootingEditingUiState())

    val uiState: StateFlow<SmartShootingEditingUiState> = _uiState.asStateFlow()
    /**
     * Starts at Loading and, unlike uiState, stays mutable for callers.
     */
    internal val infoState = MutableStateFlow<UiState<ResultBean<VipInfo>>>(UiState.Loading)

    fun requestHomeData() {
        viewModelScope.launch {
            when (val response = repo.getHomeData()) {
                is ApiResponse.Success -> {
                    // Only code 0 replaces the state; any other code keeps the previous one.
                    if (response.data.code == 0) {
                        _uiState.value = parse(response.data.data)
                    }
                }
                is ApiResponse.Error, ApiResponse.NetworkError -> {
                    LogUtil.i(TAG, "requestHomeData--->error-->")
                }
                else -> {}
            }
        }
    }

    private fun parse(data: List<HomePageBean>?): SmartShootingEditingUiState {
        var banners: List<BannerBean> = emptyList()
        var oneClick: List<ScriptBean> = emptyList()
        var hotspot: List<ScriptBean> = emptyList()
        var hotList: List<ScriptBean> = emptyList()
        // Null data gives an all-empty state. Unknown types are skipped, and a repeated type
        // overwrites the earlier one, so two banner items keep the second list.
        data?.forEach { item ->
            when (item.type) {
                "banner" -> banners = item.bannerList ?: emptyList()
                "one_click" -> oneClick = item.scripts ?: emptyList()
                "hotspot" -> hotspot = item.scripts ?: emptyList()
                "hotlist" -> hotList = item.scripts ?: emptyList()
            }
        }
        return SmartShootingEditingUiState(
            banners = banners,
            oneClickScripts = oneClick,
            hotspotScripts = hotspot,
            hotListScripts = hotList
        )
    }

    fun getVipInfo() {
        viewModelScope.launch {
            // The flow itself is passed, so nothing is returned here; observers read infoState.
            repo.getVipInfo(infoState)
        }
    }

    fun getInfoState(): MutableStateFlow<UiState<ResultBean<VipInfo>>> {
        return infoState
    }
}
