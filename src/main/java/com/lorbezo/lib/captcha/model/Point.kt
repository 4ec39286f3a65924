package com.lorbezo.lib.captcha.model

/**
 * 验证码坐标，以验证码底图的像素为单位。
 */
data class Point(
    val x: Double,
    val y: Double,
)
