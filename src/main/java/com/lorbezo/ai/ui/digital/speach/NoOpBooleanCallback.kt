/*
 * A Boolean callback that ignores its argument and returns Unit.
 */
package com.lorbezo.ai.ui.digital.speach

internal object NoOpBooleanCallback : (Boolean) -> Unit {
    override fun invoke(p1: Boolean) = Unit
}
