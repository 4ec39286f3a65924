/*
 * Wraps each material-screen request in a call to the inherited executeWithState, pairing a
 * MaterialService call with a state flow owned by the caller. The repository keeps no state
 * besides the lazily built service. Each method returns whatever executeWithState returns, so the
 * flow passed in decides where that call's state is routed.
 */
package com.lorbezo.ai.ui.material

import com.lorbezo.ai.bean.CheckRecordResult
import com.lorbezo.ai.bean.IDBean
import com.lorbezo.ai.bean.Material
import com.lorbezo.ai.bean.PrimaryCategory
import com.lorbezo.ai.bean.ResultBean
import com.lorbezo.ai.bean.ScriptBean
import com.lorbezo.ai.bean.ScriptBeanList
import com.lorbezo.ai.bean.VipInfo
import com.lorbezo.ai.network.BaseRepository
import com.lorbezo.ai.network.NetworkClient
import com.lorbezo.ai.network.UiState
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Every method has the same shape: the service call is passed as a lambda, so executeWithState
 * decides when it runs, and each return type is inferred from executeWithState.
 */
class MaterialRepository : BaseRepository() {
    /**
     * NetworkClient builds this on first access, so constructing the repository creates no service
     * until a method is actually called.
     */
    private val materialService by lazy { NetworkClient.createService(MaterialService::class.java) }

    /**
     * 分类
     */
    suspend fun getMaterialCategory(state: MutableStateFlow<UiState<ResultBean<List<PrimaryCategory>>>>) =
        executeWithState({ materialService.getScriptCategory() }, state)

    /**
     * 列表
     */
    suspend fun getScriptList(
        bean: Material,
        state: MutableStateFlow<UiState<ResultBean<ScriptBeanList>>>
    ) =
        executeWithState({ materialService.getScriptList(bean) }, state)

    /**
     * 素材详情
     */
    suspend fun getMaterialInfo(
        id: Int,
        state: MutableStateFlow<UiState<ResultBean<ScriptBean>>>
    ) =
        executeWithState({ materialService.getScriptDetail(id) }, state)

    /**
     * 开始播放，修改点赞数量
     */
    suspend fun addRecordPlan(
        id: IDBean, state: MutableStateFlow<UiState<ResultBean<Unit>>>
    ) = executeWithState({ materialService.addRecordPlan(id) }, state)

    /**
     * 视频播放前检测是否可以播放
     */
    suspend fun checkCanShoot(
        id: IDBean, state: MutableStateFlow<UiState<ResultBean<CheckRecordResult>>>
    ) = executeWithState({ materialService.checkCanShoot(id) }, state)

    /**
     * 删除点赞内容
     */
    suspend fun removeRecordPlan(
        id: IDBean, state: MutableStateFlow<UiState<ResultBean<Unit>>>
    ) = executeWithState({ materialService.removeRecordPlan(id) }, state)

    /**
     * 获取会员状态
     */
    suspend fun getVipInfo(
        state: MutableStateFlow<UiState<ResultBean<VipInfo>>>
    ) = executeWithState({ materialService.getVipInfo() }, state)
}
