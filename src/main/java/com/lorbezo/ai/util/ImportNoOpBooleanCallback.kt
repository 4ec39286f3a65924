/*
 * A shared (Boolean) -> Unit callback that ignores its argument and does nothing.
 */
package com.lorbezo.ai.util

internal object ImportNoOpBooleanCallback : (Boolean) -> Unit {
    override fun invoke(value: Boolean) = Unit
}
