/*
 * Switch callback that emits a copy of the captured config with shadowEnabled set to the new
 * checked state.
 */
package com.lorbezo.ai.ui.dev.pip

/** 阴影开关: config.copy(shadowEnabled=…) */
internal class ShadowToggleUpdate(
    private val onConfigChange: (PipConfig) -> Unit,
    private val config: PipConfig,
) : (Boolean) -> Unit {
    override fun invoke(it: Boolean) {
        onConfigChange(config.copy(shadowEnabled = it))
    }
}
