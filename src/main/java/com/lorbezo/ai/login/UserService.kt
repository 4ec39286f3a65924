/*
 * Retrofit declaration of the member auth endpoints used for login. Four calls return the parsed
 * ResultBean body directly, so Retrofit throws on a non-2xx response. refreshToken instead returns
 * Response<LoginToken>, so the caller can inspect the status and body itself. Every path begins
 * with "/", so it resolves from the root of the base URL's host.
 */
package com.lorbezo.ai.login

import com.lorbezo.ai.bean.LoginToken
import com.lorbezo.ai.bean.Person
import com.lorbezo.ai.bean.RefreshTokenRequest
import com.lorbezo.ai.bean.ResultBean
import com.lorbezo.lib.captcha.model.CaptchaCheckIt
import com.lorbezo.lib.captcha.model.CaptchaCheckOt
import com.lorbezo.lib.captcha.model.CaptchaGetIt
import com.lorbezo.lib.captcha.model.CaptchaGetOt
import com.lorbezo.lib.captcha.model.Input
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.POST

interface UserService {
    /**
     * 获取滑块验证码
     */
    @POST("/app-api/member/auth/captchaGet")
    suspend fun getCaptcha(@Body request: CaptchaGetOt): ResultBean<Input<CaptchaGetIt>>

    /**
     * 验证滑块验证码
     */
    @POST("/app-api/member/auth/captchaCheck")
    suspend fun checkCaptcha(@Body request: CaptchaCheckOt): ResultBean<Input<CaptchaCheckIt>>

    /**
     * 发送手机验证码
     */
    @POST("/app-api/member/auth/send-sms-code")
    suspend fun sendSmsCode(@Body person: Person): ResultBean<Boolean>

    /**
     * 手机登录
     */
    @POST("/app-api/member/auth/sms-login")
    suspend fun login(@Body person: Person): ResultBean<LoginToken>

    /**
     * 刷新登录token
     */
    @POST("/app-api/member/auth/refresh-token")
    suspend fun refreshToken(@Body request: RefreshTokenRequest): Response<LoginToken>

}
