/*
 * Formats seconds with one decimal and an s suffix: 3 becomes 3.0s.
 */
package com.lorbezo.ai.ui.dev.pip

object ShowRangeSecondsLabel : (Float) -> String {
    override fun invoke(value: Float) = "%.1fs".format(value)
}
