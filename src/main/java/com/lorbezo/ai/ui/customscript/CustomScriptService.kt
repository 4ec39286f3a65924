package com.lorbezo.ai.ui.customscript

import com.lorbezo.ai.bean.IDBean
import com.lorbezo.ai.bean.ResultBean
import com.lorbezo.ai.bean.ScriptBeanList
import com.lorbezo.ai.bean.UpdateScriptBean
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Query

/**
 * 自定义台词相关接口
 */
interface CustomScriptService {

    /**
     * 台词列表分页接口
     */
    @GET("/app-api/promotion/user-script/page")
    suspend fun getUserScripts(
    ): ResultBean<ScriptBeanList>

    /**
     * 用户提交视频脚本接口
     */
    @POST("/app-api/promotion/app/user-video-script/create")
    suspend fun createUserVideoScript(): ResultBean<IDBean>

    /**
     * 台词批量删除接口
     */
    @DELETE("/app-api/promotion/user-script/deleteBatch")
    suspend fun deleteUserScriptsBatch(
        @Query("ids") ids: List<Int>,
    ): ResultBean<Unit?>

    /**
     * 台词新增接口
     */
    @POST("/app-api/promotion/user-script/create")
    suspend fun createUserScript(@Body request: CreateUserScriptRequest): ResultBean<IDBean>

    /**
     * 台词编辑接口
     */
    @PUT("/app-api/promotion/user-script/update")
    suspend fun updateUserScript(@Body request: CreateUserScriptRequest): ResultBean<Unit?>

    /**
     * 导入视频的脚本字幕回写接口
     */
    @PUT("/app-api/promotion/user-script/update")
    suspend fun updateScript(@Body request: UpdateScriptBean): ResultBean<Unit?>

}
