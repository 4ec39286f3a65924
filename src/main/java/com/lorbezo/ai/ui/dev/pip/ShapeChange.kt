/*
 * Forwards a chosen shape to the callback inside a copy of the config.
 */
package com.lorbezo.ai.ui.dev.pip

class ShapeChange(
    private val onConfigChange: (PipConfig) -> Unit,
    private val config: PipConfig,
) : (PipShape) -> Unit {
    override fun invoke(shape: PipShape) = onConfigChange(
        config.copy(shape = shape),
    )
}
