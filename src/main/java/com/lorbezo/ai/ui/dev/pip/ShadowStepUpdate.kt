/*
 * Emits a config copy whose shadowDy is the truncated slider value, with the other fields taken
 * from the captured config.
 */
package com.lorbezo.ai.ui.dev.pip

/** 阴影滑块: config.copy(shadowDy=…) */
internal class ShadowStepUpdate(
    private val onConfigChange: (PipConfig) -> Unit,
    private val config: PipConfig,
) : (Float) -> Unit {
    override fun invoke(it: Float) {
        onConfigChange(config.copy(shadowDy = it.toInt()))
    }
}
