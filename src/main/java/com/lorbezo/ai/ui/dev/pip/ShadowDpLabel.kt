/*
 * Formats a slider value as whole dp, truncating the fraction, so 12.9f gives "12dp".
 */
package com.lorbezo.ai.ui.dev.pip

/** 滑块数值标签: 取整后加 "dp" */
internal object ShadowDpLabel : (Float) -> String {
    override fun invoke(it: Float): String = "${it.toInt()}dp"
}
