package com.lorbezo.ai.login

import com.lorbezo.ai.bean.LoginToken
import com.lorbezo.ai.bean.RefreshTokenRequest
import com.lorbezo.ai.bean.ResultBean
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.POST

/**
 * 认证服务接口
 */
interface AuthService {
    
    /**
     * 刷新访问令牌
     * @param request 刷新令牌请求体
     * @return 刷新后的令牌信息
     */
    @POST("/app-api/member/auth/refresh-token")
    suspend fun refreshToken(
        @Body request: RefreshTokenRequest
    ): Response<ResultBean<LoginToken>>
}
