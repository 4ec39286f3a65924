/*
 * Suspending Retrofit GETs for home page entries and VIP info; the leading slash makes each path
 * replace any path in the base URL.
 */
package com.lorbezo.ai.ui.home

import com.lorbezo.ai.bean.HomePageBean
import com.lorbezo.ai.bean.ResultBean
import com.lorbezo.ai.bean.VipInfo
import retrofit2.http.GET

interface HomeService {
    @GET("/app-api/promotion/index/list")
    suspend fun getHomeData(): ResultBean<List<HomePageBean>>

    /**
     * 获取vip信息
     * */
    @GET("/app-api/pay/wallet/getVipInfo")
    suspend fun getVipInfo(): ResultBean<VipInfo>
}
