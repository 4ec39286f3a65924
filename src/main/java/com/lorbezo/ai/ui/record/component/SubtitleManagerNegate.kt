/*
 * Returns the negated Int; Int.MIN_VALUE overflows and comes back unchanged.
 */
package com.lorbezo.ai.ui.record.component

private object SubtitleManagerNegate : (Int) -> Int {
    override fun invoke(value: Int) = -value
}
