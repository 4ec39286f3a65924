/*
 * Renders seconds with one decimal in the default locale: 0.5 gives 0.5s.
 */
package com.lorbezo.ai.ui.dev.pip

object ShowRangeSecondsLabel2 : (Float) -> String {
    override fun invoke(value: Float) = "%.1fs".format(value)
}
