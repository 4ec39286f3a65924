/*
 * Sends the callback a copy of the config with the new corner radius ratio.
 */
package com.lorbezo.ai.ui.dev.pip

class CornerRadiusChange(
    private val onConfigChange: (PipConfig) -> Unit,
    private val config: PipConfig,
) : (Float) -> Unit {
    override fun invoke(value: Float) = onConfigChange(
        config.copy(cornerRadiusRatio = value),
    )
}
