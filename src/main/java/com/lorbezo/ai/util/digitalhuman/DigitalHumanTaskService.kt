/*
 * Declares the Retrofit suspend call that posts a task-info request body and returns the task
 * details wrapped in ResultBean.
 */
package com.lorbezo.ai.util.digitalhuman

import com.lorbezo.ai.bean.ResultBean
import retrofit2.http.Body
import retrofit2.http.POST

/**
 * 数字人任务服务
 */
interface DigitalHumanTaskService {

    @POST("/app-api/promotion/aiVideo/taskInfo")
    suspend fun getTaskInfo(
        @Body request: DigitalHumanTaskInfoRequest
    ): ResultBean<DigitalHumanTaskInfoResponse>
}
