/*
 * Wraps the skip callback in an object that forwards each invocation to it unchanged.
 */
package com.lorbezo.ai.ui.mine

/**
 * 跳过按钮点击回调
 *
 * @param onSkipClick 跳过按钮点击后的回调函数
 */
internal class SkipClickAction(
    private val onSkipClick: () -> Unit
) : () -> Unit {
    override fun invoke() {
        onSkipClick()
    }
}
