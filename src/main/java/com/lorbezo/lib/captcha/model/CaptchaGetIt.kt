package com.lorbezo.lib.captcha.model

/**
 * 获取验证码的返回数据：底图和滑块图为 Base64 的 PNG，secretKey 用于加密坐标，token 标识本次验证码。
 */
data class CaptchaGetIt(
    val originalImageBase64: String? = null,
    val jigsawImageBase64: String? = null,
    val token: String? = null,
    val secretKey: String? = null,
    val point: Point? = null,
    val result: Boolean = false,
    val opAdmin: Boolean = false,
)
