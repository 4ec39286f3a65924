/*
 * Declares the Retrofit suspend endpoints behind the interest-preference repository; all three are
 * POSTs whose responses are unwrapped into a ResultBean envelope, and the repository obtains an
 * implementation through NetworkClient.createService.
 */
package com.lorbezo.ai.mine

import com.lorbezo.ai.bean.MyPreferencesResponse
import com.lorbezo.ai.bean.PreferencesConfigResponse
import com.lorbezo.ai.bean.ResultBean
import com.lorbezo.ai.bean.SavePreferencesRequest
import retrofit2.http.Body
import retrofit2.http.POST

interface InterestPreferencesService {
    @POST("/app-api/promotion/preference/info")
    suspend fun fetchPreferencesConfig(): ResultBean<PreferencesConfigResponse>

    /**
     * The payload type is Unit, so callers learn the outcome only from the ResultBean envelope
     * fields.
     */
    @POST("/app-api/promotion/preference/save")
    suspend fun savePreferences(@Body request: SavePreferencesRequest): ResultBean<Unit>

    @POST("/app-api/promotion/preference/my")
    suspend fun fetchMyPreferences(): ResultBean<MyPreferencesResponse>
}
