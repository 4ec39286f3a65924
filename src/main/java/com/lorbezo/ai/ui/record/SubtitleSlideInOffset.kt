/*
 * Returns the full height unchanged, so a vertical slide-in starts one full height below.
 */
package com.lorbezo.ai.ui.record

internal object SubtitleSlideInOffset : (Int) -> Int {

    override fun invoke(fullHeight: Int): Int = fullHeight
}
