/*
 * Reports a user as logged in when a non-empty login token is stored in the default MMKV instance.
 */
package com.lorbezo.ai.util

import com.tencent.mmkv.MMKV

/**
 * 账号工具类
 * 用于判断用户是否已登录
 */
object AccountUtil {
    
    /**
     * 判断用户是否已登录
     * 通过检查本地存储的用户登录 token 是否存在来判断
     */
    fun isLogin(): Boolean {
        val token = MMKV.defaultMMKV().getString(Constants.USER_LOGIN_TOKEN, "")
        return (token ?: "").isNotEmpty()
    }
}
