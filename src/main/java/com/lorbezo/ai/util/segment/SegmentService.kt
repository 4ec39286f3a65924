/*
 * Retrofit endpoint that posts a SegmentRequest as the body and suspends until a ResultBean
 * wrapping a SegmentResponse returns.
 */
package com.lorbezo.ai.util.segment

import com.lorbezo.ai.bean.ResultBean
import retrofit2.http.Body
import retrofit2.http.POST

interface SegmentService {
    @POST("/app-api/promotion/image-seg/segment-body")
    suspend fun segmentBody(@Body request: SegmentRequest): ResultBean<SegmentResponse>
}
