/*
 * Sends the callback a config copy whose shadow radius is the value truncated, so 7.8 gives 7.
 */
package com.lorbezo.ai.ui.dev.pip

class ShadowRadiusChange(
    private val onConfigChange: (PipConfig) -> Unit,
    private val config: PipConfig,
) : (Float) -> Unit {
    override fun invoke(value: Float) = onConfigChange(
        config.copy(
            shadowRadiusDp = value.toInt(),
        ),
    )
}
