package com.lorbezo.ai.util

import android.content.Context

/**
 * dp 与 px 换算。
 */
class DensityUtil private constructor() {

    /**
     * dp 转 px，四舍五入到整数像素。
     */
    fun dp2px(context: Context, dp: Float): Int =
        (dp * context.resources.displayMetrics.density + 0.5f).toInt()

    companion object {
        private val sharedInstance by lazy { DensityUtil() }

        fun getInstance(): DensityUtil = sharedInstance
    }
}
