/*
 * A zero-argument callback that does nothing and returns Unit.
 */
package com.lorbezo.ai.ui.digital.speach

internal object NoOpAction : () -> Unit {
    override fun invoke() = Unit
}
