package com.lorbezo.lib.captcha.model

/**
 * 获取验证码请求，captchaType 为 "blockPuzzle"（滑块）或 "clickWord"（点选文字）。
 */
data class CaptchaGetOt(
    val captchaType: String,
)
