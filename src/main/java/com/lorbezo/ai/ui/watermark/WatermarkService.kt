/*
 * Retrofit endpoint that posts a `WatermarkSaveRequest` as the body and suspends until the wrapped
 * `ResultBean` result arrives.
 */
package com.lorbezo.ai.ui.watermark

import com.lorbezo.ai.bean.ResultBean
import retrofit2.http.Body
import retrofit2.http.POST

interface WatermarkService {
    @POST("/app-api/promotion/preference/watermark")
    suspend fun saveWatermarkConfig(@Body request: WatermarkSaveRequest): ResultBean<Unit>
}
