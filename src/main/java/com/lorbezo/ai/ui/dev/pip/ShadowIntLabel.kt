/*
 * Labels a float by truncating it toward zero, so 12.9 shows 12.
 */
package com.lorbezo.ai.ui.dev.pip

object ShadowIntLabel : (Float) -> String {
    override fun invoke(value: Float): String = value.toInt().toString()
}
