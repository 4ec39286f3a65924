/*
 * Retrofit endpoint that fetches STS credentials for OSS, sent as a low-priority POST with no
 * body.
 */
package com.lorbezo.ai.util.aliyun

import com.lorbezo.ai.bean.ResultBean
import retrofit2.http.Headers
import retrofit2.http.POST

interface OSSService {
    /**
     * 获取阿里云 OSS STS 临时凭证
     */
    @Headers("X-Transfer-Priority: low")
    @POST("/app-api/promotion/scripts/aliyunSTS")
    suspend fun getSTSToken(): ResultBean<STSTokenInfo>
}
