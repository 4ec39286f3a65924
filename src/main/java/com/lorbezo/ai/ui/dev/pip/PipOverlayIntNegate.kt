/*
 * Flips the sign of an offset, e.g. 120 becomes -120.
 */
package com.lorbezo.ai.ui.dev.pip

/** 画中画进入动画偏移: 取负 */
internal object PipOverlayIntNegate : (Int) -> Int {
    override fun invoke(offset: Int): Int = -offset
}
