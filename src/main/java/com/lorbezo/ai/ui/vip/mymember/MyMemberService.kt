/*
 * Declares two POST endpoints, purchase records and member times records. Both take the same paged
 * request as the body and return a wrapped page of data.
 */
package com.lorbezo.ai.ui.vip.mymember

import com.lorbezo.ai.bean.ResultBean
import retrofit2.http.Body
import retrofit2.http.POST

interface MyMemberService {
    @POST("/app-api/pay/wallet/vip-record/page")
    suspend fun fetchPurchaseRecords(@Body request: MyMemberRequest): ResultBean<MemberPurchaseRecordsData>

    @POST("/app-api/pay/wallet/vip-times-record/page")
    suspend fun fetchMemberDetails(@Body request: MyMemberRequest): ResultBean<MemberDetailsData>

}
