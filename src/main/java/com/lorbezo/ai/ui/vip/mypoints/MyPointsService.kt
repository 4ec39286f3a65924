/*
 * Declares the Retrofit POST endpoints for points purchase records and points details, each
 * sending a MyPointsRequest as the request body and suspending until the ResultBean arrives.
 */
package com.lorbezo.ai.ui.vip.mypoints

import com.lorbezo.ai.bean.ResultBean
import retrofit2.http.Body
import retrofit2.http.POST

interface MyPointsService {
    
    @POST("/app-api/pay/wallet/vip-record-super/page")
    suspend fun fetchPurchaseRecords(
        @Body request: MyPointsRequest
    ): ResultBean<PointsPurchaseRecordsData>
    
    @POST("/app-api/pay/wallet/vip-point-record/page")
    suspend fun fetchPointsDetails(
        @Body request: MyPointsRequest
    ): ResultBean<PointsDetailsData>
}
