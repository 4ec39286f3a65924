/*
 * Retrofit endpoint that fetches the system configuration wrapped in a ResultBean.
 */
package com.lorbezo.ai.common

import com.lorbezo.ai.bean.ResultBean
import com.lorbezo.ai.bean.SysConfigInfo
import retrofit2.http.GET

interface CommonService {
    @GET("/app-api/promotion/index/sysInfo")
    suspend fun getSysConfigInfo(): ResultBean<SysConfigInfo>

}
