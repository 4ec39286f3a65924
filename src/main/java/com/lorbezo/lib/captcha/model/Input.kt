/*
 * Generic response envelope for the captcha calls; BlockPuzzleDialog counts a response as
 * successful only when repCode equals REP_CODE_SUCCESS.
 */
package com.lorbezo.lib.captcha.model

/**
 * 验证码接口的返回包装：repCode 为 "0000" 表示成功，repData 为具体数据。
 */
data class Input<T>(
    val repCode: String? = null,
    val repMsg: String? = null,
    val repData: T? = null,
    val success: Boolean = false,
    val error: Boolean = false,
) {
    companion object {
        const val REP_CODE_SUCCESS = "0000"
    }
}
