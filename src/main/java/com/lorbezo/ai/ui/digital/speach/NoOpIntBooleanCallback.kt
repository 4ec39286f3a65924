/*
 * A callback that takes an Int and a Boolean and ignores both.
 */
package com.lorbezo.ai.ui.digital.speach

internal object NoOpIntBooleanCallback : (Int, Boolean) -> Unit {
    override fun invoke(p1: Int, p2: Boolean) = Unit
}
