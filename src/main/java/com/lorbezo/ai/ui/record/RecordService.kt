package com.lorbezo.ai.ui.record

import com.lorbezo.ai.bean.CheckRecordResult
import com.lorbezo.ai.bean.CozeJobReturnBean
import com.lorbezo.ai.bean.CozeTokenBean
import com.lorbezo.ai.bean.IDBean
import com.lorbezo.ai.bean.JobIdBean
import com.lorbezo.ai.bean.JobTaskReturnBean
import com.lorbezo.ai.bean.ResultBean
import com.lorbezo.ai.bean.ScriptBeanList
import com.lorbezo.ai.bean.WavBean
import com.lorbezo.ai.bean.WavResponse
import com.lorbezo.ai.bean.WavUrlSubmitBean

import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST

/**
 * 录制视频接口服务
 */
interface RecordService {
    /**
     * 获取脚本Agent列表
     */
    @POST("/app-api/promotion/scripts/scriptAgent")
    suspend fun getRecorPlanList(): ResultBean<ScriptBeanList>

    /**
     * 移除脚本
     */
    @POST("/app-api/promotion/scripts/removeScript")
    suspend fun removeRecordPlan(@Body id: IDBean): ResultBean<ScriptBeanList>

    /**
     * 检查是否可以录制
     */
    @POST("/app-api/promotion/scripts/canShoot")
    suspend fun checkCanShoot(@Body id: IDBean): ResultBean<CheckRecordResult>

    /**
     * 收藏脚本
     */
    @POST("/app-api/promotion/scripts/like")
    suspend fun addRecordPlan(@Body id: IDBean): ResultBean<Unit>

    /**
     * 判断是否已成品上报
     */
    @POST("/app-api/promotion/scripts/shooted")
    suspend fun hasRecordProduct(@Body id: IDBean): ResultBean<ScriptBeanList>

    /**
     * 成品上报
     */
    @POST("/app-api/promotion/scripts/videoReport")
    suspend fun uploadRecordProduct(@Body id: IDBean): ResultBean<IDBean>

    /**
     * 成品删除
     */
    @POST("/app-api/promotion/scripts/videoReportDelete")
    suspend fun deleteRecordProduct(@Body id: IDBean): ResultBean<Unit>

    /**
     * 提交语音识别任务
     */
    @POST("/app-api/promotion/huoshan/taskSubmit")
    suspend fun uploadVoiceFile(@Body wavBean: WavUrlSubmitBean): ResultBean<WavResponse>

    /**
     * 查询语音识别任务
     */
    @POST("/app-api/promotion/huoshan/taskInfo")
    suspend fun checkWavTask(@Body wavBean: WavBean): ResultBean<WavResponse>

    /**
     * 获取Coze JWT Token
     */
    @GET("/app-api/promotion/scripts/cozeJWT")
    suspend fun getCozeToken(): ResultBean<CozeTokenBean>

    /**
     * 提交Coze任务
     */
    @POST("/app-api/promotion/coze/execTask")
    suspend fun submitCozeTask(@Body bean: JobIdBean): ResultBean<JobTaskReturnBean>

    /**
     * 查询Coze任务执行进度
     */
    @POST("/app-api/promotion/coze/taskQuery")
    suspend fun checkCozeTask(@Body jobId: JobIdBean): ResultBean<CozeJobReturnBean>

    /**
     * 重试视频生成
     */
    @POST("/app-api/promotion/aiVideo/videoGenerate")
    suspend fun retryGenerateVideo(@Body request: RetryGenerateVideoRequest): ResultBean<RetryGenerateVideoResponse>

    /**
     * 更新视频标题
     */
    @POST("/app-api/promotion/scripts/updateShowTitle")
    suspend fun updateShowTitle(@Body request: UpdateShowTitleRequest): ResultBean<Unit>
}
