/*
 * Declares the Retrofit endpoints for cover templates; both POST their request object as the body
 * and return ResultBean directly from suspend functions.
 */
package com.lorbezo.ai.ui.cover

import com.lorbezo.ai.bean.ResultBean
import retrofit2.http.Body
import retrofit2.http.POST

/** 封面模板相关接口。 */
interface CoverService {

    @POST("/app-api/promotion/video-cover/page")
    suspend fun getCoverList(
        @Body request: CoverPageRequest
    ): ResultBean<CoverPageResponse>

    @POST("/app-api/promotion/video-cover/get")
    suspend fun getCoverDetail(
        @Body request: CoverDetailRequest
    ): ResultBean<CoverTemplate>
}
