/*
 * Shows a ratio as a rounded whole percent: 0.42 becomes 42%.
 */
package com.lorbezo.ai.ui.dev.pip

object ShapePercentLabel : (Float) -> String {
    override fun invoke(value: Float) = "%.0f%%".format(value * 100)
}
