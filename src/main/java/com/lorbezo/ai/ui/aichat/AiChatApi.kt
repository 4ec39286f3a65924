/*
 * Retrofit endpoint that creates a chat conversation. The body defaults to an empty map, so
 * callers may send nothing.
 */
package com.lorbezo.ai.ui.aichat

import com.lorbezo.ai.bean.ResultBean
import retrofit2.http.Body
import retrofit2.http.POST

interface AiChatApi {
    @POST("/app-api/promotion/coze/conversation/create")
    suspend fun createConversation(@Body body : Map<String, String> = emptyMap()) : ResultBean<AiChatConversation>
}
