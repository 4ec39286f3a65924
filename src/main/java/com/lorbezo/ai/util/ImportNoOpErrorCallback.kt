/*
 * A shared (Throwable) -> Unit callback that ignores its argument and does nothing.
 */
package com.lorbezo.ai.util

internal object ImportNoOpErrorCallback : (Throwable) -> Unit {
    override fun invoke(value: Throwable) = Unit
}
