/*
 * Shows a float's whole part as text; -2.6 becomes -2.
 */
package com.lorbezo.ai.ui.dev.pip

object ShadowIntLabel2 : (Float) -> String {
    override fun invoke(value: Float) = value.toInt().toString()
}
