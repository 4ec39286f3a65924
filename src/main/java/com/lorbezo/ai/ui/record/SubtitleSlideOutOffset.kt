/*
 * Returns the full height unchanged, so a vertical slide-out ends one full height below.
 */
package com.lorbezo.ai.ui.record

internal object SubtitleSlideOutOffset : (Int) -> Int {

    override fun invoke(fullHeight: Int): Int = fullHeight
}
