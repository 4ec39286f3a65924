/*
 * Negates an Int argument, e.g. 5 becomes -5 and -3 becomes 3.
 */
package com.lorbezo.ai.ui.record.component

private object SubtitleManagerNegateAlt : (Int) -> Int {
    override fun invoke(it: Int) = -it
}
