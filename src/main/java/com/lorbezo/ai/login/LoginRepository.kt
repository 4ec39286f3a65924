/*
 * Sends the login flow's network requests: fetching and checking a captcha, sending an SMS code,
 * and phone login, all through a lazily built UserService. Each call runs through executeWithState
 * with a caller-supplied state flow; the first three are also wrapped in safeApiCall and return an
 * ApiResponse.
 */
package com.lorbezo.ai.login

import com.lorbezo.ai.bean.LoginToken
import com.lorbezo.ai.bean.Person
import com.lorbezo.ai.bean.ResultBean
import com.lorbezo.ai.network.ApiResponse
import com.lorbezo.ai.network.BaseRepository
import com.lorbezo.ai.network.NetworkClient
import com.lorbezo.ai.network.UiState
import com.lorbezo.lib.captcha.model.CaptchaCheckIt
import com.lorbezo.lib.captcha.model.CaptchaCheckOt
import com.lorbezo.lib.captcha.model.CaptchaGetIt
import com.lorbezo.lib.captcha.model.CaptchaGetOt
import com.lorbezo.lib.captcha.model.Input
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * 登录仓库类
 */
class LoginRepository : BaseRepository() {

    /**
     * Built on first use and reused for every later call on this repository instance.
     */
    private val userService by lazy {
        NetworkClient.createService(UserService::class.java)
    }

    // 获取验证码
    suspend fun getCaptcha(
        request: CaptchaGetOt, state: MutableStateFlow<UiState<ResultBean<Input<CaptchaGetIt>>>>
    ): ApiResponse<ResultBean<Input<CaptchaGetIt>>?> = safeApiCall {
        // The state flow passed in by the caller is handed through, so the caller chooses which
        // flow receives this request's state.
        executeWithState({ userService.getCaptcha(request) }, state)
    }

    // 校验验证码
    suspend fun checkCaptcha(
        request: CaptchaCheckOt, state: MutableStateFlow<UiState<ResultBean<Input<CaptchaCheckIt>>>>
    ): ApiResponse<ResultBean<Input<CaptchaCheckIt>>?> = safeApiCall {
        executeWithState({ userService.checkCaptcha(request) }, state)
    }

    // 发送短信验证码
    suspend fun sendSmsCode(
        person: Person, state: MutableStateFlow<UiState<ResultBean<Boolean>>>
    ): ApiResponse<ResultBean<Boolean>?> = safeApiCall {
        executeWithState({ userService.sendSmsCode(person) }, state)
    }


    /**
     *  手机登录
     */
    suspend fun phoneLogin(person: Person, state: MutableStateFlow<UiState<ResultBean<LoginToken>>>): ResultBean<LoginToken>? {
        // Not wrapped in safeApiCall, so this returns the ResultBean itself, or null, rather than
        // an ApiResponse like the other calls.
        return executeWithState({ userService.login(person) }, state)
    }
}
