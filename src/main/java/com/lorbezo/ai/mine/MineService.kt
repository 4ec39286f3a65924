/*
 * Declares the Retrofit suspend endpoints that MineRepository calls, each one returning the
 * server's ResultBean envelope. Most requests carry no parameters or a single JSON body, and the
 * file upload is the only multipart request.
 */
package com.lorbezo.ai.mine

import com.lorbezo.ai.bean.AppUpdateBean
import com.lorbezo.ai.bean.CheckUpdate
import com.lorbezo.ai.bean.PersonalCard
import com.lorbezo.ai.bean.ResultBean
import com.lorbezo.ai.bean.User
import com.lorbezo.ai.bean.UserUpdate
import com.lorbezo.ai.bean.VipInfo
import okhttp3.MultipartBody
import okhttp3.RequestBody
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Part

interface MineService {

    @POST("/app-api/promotion/sysinfo/versionCheck")
    suspend fun checkUpdate(
        @Body checkUpdate: CheckUpdate
    ): ResultBean<AppUpdateBean>

    @GET("/app-api/member/user/get")
    suspend fun getUserInfo(): ResultBean<User>

    @GET("/app-api/pay/wallet/getVipInfo")
    suspend fun getVipInfo(): ResultBean<VipInfo>

    /**
     * The path part is named by its annotation, while the file part has no name in its annotation,
     * so it must be a MultipartBody.Part that carries its own name.
     */
    @Multipart
    @POST("/app-api/infra/file/upload")
    suspend fun uploadFile(
        @Part("path") path: RequestBody,
        @Part file: MultipartBody.Part
    ): ResultBean<String>

    @PUT("/app-api/member/user/update")
    suspend fun updateUserInfo(
        @Body user: UserUpdate
    ): ResultBean<Unit>

    @PUT("/app-api/member/user-personal-card/update")
    suspend fun updateUserCardInfo(
        @Body user:PersonalCard
    ): ResultBean<Unit>

    /**
     * A GET to delete-user, called from MineRepository.logout.
     */
    @GET("/app-api/member/user/delete-user")
    suspend fun logout(): ResultBean<Unit>

}
