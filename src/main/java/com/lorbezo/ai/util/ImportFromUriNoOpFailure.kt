/*
 * Failure callback object that ignores every throwable passed to it.
 */
package com.lorbezo.ai.util

internal object ImportFromUriNoOpFailure : (Throwable) -> Unit {
    override fun invoke(p1: Throwable) {}
}
