/*
 * Shows a fraction as a rounded whole percent, e.g. 0.456f becomes 45.6 and prints as "46%".
 */
package com.lorbezo.ai.ui.dev.pip

/** 百分比标签: format("%.0f%%", it*100) */
internal object ShadowPercentLabel : (Float) -> String {
    override fun invoke(it: Float): String = String.format("%.0f%%", it * 100)
}
