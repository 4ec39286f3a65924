/*
 * A shared (String) -> Unit callback that ignores its argument and does nothing.
 */
package com.lorbezo.ai.util

internal object ImportNoOpStringCallback : (String) -> Unit {
    override fun invoke(value: String) = Unit
}
