/*
 * Loading callback object that ignores every loading-state change passed to it.
 */
package com.lorbezo.ai.util

internal object ImportFromUriNoOpLoading : (Boolean) -> Unit {
    override fun invoke(p1: Boolean) {}
}
