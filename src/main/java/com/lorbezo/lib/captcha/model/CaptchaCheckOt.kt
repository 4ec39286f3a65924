package com.lorbezo.lib.captcha.model

/**
 * 校验验证码请求：pointJson 为用 secretKey 加密后的坐标 JSON，token 取自获取验证码的返回。
 */
data class CaptchaCheckOt(
    val captchaType: String,
    val pointJson: String,
    val token: String,
)
