/*
 * Retrofit endpoints for the home screen: GET calls for the promotion list and for wallet VIP
 * info, each wrapped in ResultBean.
 */
package com.lorbezo.ai.ui.smartshootingediting

import com.lorbezo.ai.bean.HomePageBean
import com.lorbezo.ai.bean.ResultBean
import com.lorbezo.ai.bean.VipInfo

import retrofit2.http.GET

interface SmartShootingEditingService {

    /**
     * 获取首页数据
     */
    @GET("/app-api/promotion/index/list")
    suspend fun getHomeData(): ResultBean<List<HomePageBean>>

    /**
     * 获取会员信息
     */
    @GET("/app-api/pay/wallet/getVipInfo")
    suspend fun getVipInfo(): ResultBean<VipInfo>

}
