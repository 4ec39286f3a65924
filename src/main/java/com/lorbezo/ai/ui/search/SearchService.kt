/*
 * Retrofit endpoint for script search: posts a SearchBean as the request body, answering with a
 * ResultBean wrapping a ScriptBeanList.
 */
package com.lorbezo.ai.ui.search

import com.lorbezo.ai.bean.ResultBean
import com.lorbezo.ai.bean.ScriptBeanList
import com.lorbezo.ai.bean.SearchBean

import retrofit2.http.Body
import retrofit2.http.POST

interface SearchService {
    @POST("/app-api/promotion/scripts/search")
    suspend fun searchScript(
        @Body searchBean: SearchBean
    ): ResultBean<ScriptBeanList>
}
