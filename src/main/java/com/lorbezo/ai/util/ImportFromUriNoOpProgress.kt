/*
 * Progress callback object that ignores every progress value passed to it.
 */
package com.lorbezo.ai.util

internal object ImportFromUriNoOpProgress : (Int) -> Unit {
    override fun invoke(p1: Int) {}
}
