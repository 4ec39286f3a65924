package com.lorbezo.lib.captcha.model

/**
 * 校验验证码的返回数据，result 为 true 表示坐标正确。
 */
data class CaptchaCheckIt(
    val captchaType: String? = null,
    val token: String? = null,
    val pointJson: String? = null,
    val result: Boolean = false,
    val opAdmin: Boolean = false,
)
