/*
 * Function object that returns its Int offset unchanged, e.g. 120 stays 120.
 */
package com.lorbezo.ai.ui.dev.pip

/** 画中画进入动画偏移: 恒等 */
internal object PipOverlayIntIdentity : (Int) -> Int {
    override fun invoke(offset: Int): Int = offset
}
