/*
 * Keeps one MutableStateFlow per kind of material request and forwards each call to a private
 * MaterialRepository together with the matching flow. Plain ids and paging arguments are wrapped
 * into IDBean or Material here. Every flow starts as UiState.Loading. Two methods share playFlow,
 * and one endpoint feeds two separate flows.
 */
package com.lorbezo.ai.ui.material

import androidx.lifecycle.ViewModel
import com.lorbezo.ai.bean.CheckRecordResult
import com.lorbezo.ai.bean.IDBean
import com.lorbezo.ai.bean.Material
import com.lorbezo.ai.bean.PrimaryCategory
import com.lorbezo.ai.bean.ResultBean
import com.lorbezo.ai.bean.ScriptBean
import com.lorbezo.ai.bean.ScriptBeanList
import com.lorbezo.ai.bean.VipInfo
import com.lorbezo.ai.network.UiState
import kotlinx.coroutines.flow.MutableStateFlow

class MaterialViewModel : ViewModel() {
    /**
     * Each ViewModel instance gets its own repository.
     */
    private val repository = MaterialRepository()

    val categoryFlow = MutableStateFlow<UiState<ResultBean<List<PrimaryCategory>>>>(UiState.Loading)
    val materialBeanFlow = MutableStateFlow<UiState<ResultBean<ScriptBean>>>(UiState.Loading)
    val scriptListFlow = MutableStateFlow<UiState<ResultBean<ScriptBeanList>>>(UiState.Loading)
    /**
     * Both addRecordPlan and removeRecordPlan write here, so a collector sees only the latest
     * result of either call and cannot tell which one produced it.
     */
    val playFlow = MutableStateFlow<UiState<ResultBean<Unit>>>(UiState.Loading)
    val checkFlow = MutableStateFlow<UiState<ResultBean<CheckRecordResult>>>(UiState.Loading)

    /**
     * This uses the same endpoint as checkFlow but is kept separate, so a digital-shoot check does
     * not overwrite the playback check.
     */
    val digitalCheckFlow = MutableStateFlow<UiState<ResultBean<CheckRecordResult>>>(UiState.Loading)
    val vipInfoFlow = MutableStateFlow<UiState<ResultBean<VipInfo>>>(UiState.Loading)

    //素材-分类列表
    suspend fun getCategoryList() = repository.getMaterialCategory(categoryFlow)

    //素材-列表
    suspend fun getScriptList(pageNo:Int,categoryGroups:String="") {

        // categoryGroups is passed into categoryIds unchanged, including its default.
        val bean = Material(pageNo = pageNo, categoryIds = categoryGroups)
        repository.getScriptList(bean, scriptListFlow)
    }

    //素材-详情
    suspend fun getMaterialInfo(id: Int) = repository.getMaterialInfo(id, materialBeanFlow)

    //开始播放     即点赞逻辑
    suspend fun addRecordPlan(id: Int) {
        val bean = IDBean(id = id)
        repository.addRecordPlan(bean, playFlow)
    }

    //视频播放之前检测此次是否能看视频
    suspend fun checkRecord(id: Int) {
        val bean = IDBean(id = id)
        repository.checkCanShoot(bean, checkFlow)
    }

    //视频播放之前检测此次是否能拍摄视频
    suspend fun checkRecordForDigital(id: Int) {
        val bean = IDBean(id = id)
        repository.checkCanShoot(bean, digitalCheckFlow)
    }

    //删除点赞素材
    suspend fun removeRecordPlan(id: Int) {
        val bean = IDBean(id = id)
        repository.removeRecordPlan(bean, playFlow)
    }
    suspend fun getVipInfo() = repository.getVipInfo(  vipInfoFlow)

}
