/*
 * Slider callback that emits a copy of the captured config with only shadowOpacity replaced by the
 * slider value.
 */
package com.lorbezo.ai.ui.dev.pip

/** 阴影不透明度滑块: config.copy(shadowOpacity=…) */
internal class ShadowOpacityUpdate(
    private val onConfigChange: (PipConfig) -> Unit,
    private val config: PipConfig,
) : (Float) -> Unit {
    override fun invoke(it: Float) {
        onConfigChange(config.copy(shadowOpacity = it))
    }
}
