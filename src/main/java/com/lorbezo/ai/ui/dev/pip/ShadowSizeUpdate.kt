/*
 * Emits a copy of the captured config with shadowRadiusDp set to the truncated slider value, so
 * 7.8f becomes 7.
 */
package com.lorbezo.ai.ui.dev.pip

/** 阴影半径滑块: config.copy(shadowRadiusDp=…) */
internal class ShadowSizeUpdate(
    private val onConfigChange: (PipConfig) -> Unit,
    private val config: PipConfig,
) : (Float) -> Unit {
    override fun invoke(it: Float) {
        onConfigChange(config.copy(shadowRadiusDp = it.toInt()))
    }
}
