/*
 * Retrofit interface for the material endpoints, covering categories, the paged script list,
 * script detail, like and remove, the shoot check and membership info. Each suspend method returns
 * the parsed ResultBean directly. Request bodies are serialized from Material or IDBean, and the
 * detail id is sent as a query parameter. Paths begin with a slash, so Retrofit resolves them from
 * the host root of the base URL.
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
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

/**
 * 素材
 */
interface MaterialService {
    //素材分类
    @GET("/app-api/promotion/article-category/all")
    suspend fun getScriptCategory(): ResultBean<List<PrimaryCategory>>

    //素材列表
    @POST("/app-api/promotion/scripts/page")
    suspend fun getScriptList(@Body material: Material): ResultBean<ScriptBeanList>

    /**
     * 素材详情
     */
    @GET("/app-api/promotion/scripts/get")
    suspend fun getScriptDetail(@Query("id") id: Int): ResultBean<ScriptBean>

    /**
     * 点开始播放，修改点赞数量
     */
    @POST("/app-api/promotion/scripts/like")
    suspend fun addRecordPlan(@Body id: IDBean): ResultBean<Unit>

    /**
     * 视频播放前检测是否可以播放
     */
    @POST("/app-api/promotion/scripts/canShoot")
    suspend fun checkCanShoot(@Body id: IDBean): ResultBean<CheckRecordResult>

    /**
     * 删除点赞内容
     */
    @POST("/app-api/promotion/scripts/removeScript")
    suspend fun removeRecordPlan(@Body id: IDBean): ResultBean<Unit>

    /**
     * This is the only endpoint under the pay wallet path rather than promotion scripts, yet it is
     * declared here alongside the material calls.
     */
    @GET("/app-api/pay/wallet/getVipInfo")
    suspend fun getVipInfo(): ResultBean<VipInfo>


}
