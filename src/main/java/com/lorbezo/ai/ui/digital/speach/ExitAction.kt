/*
 * Wraps onExit in a function object that forwards each call unchanged.
 */
package com.lorbezo.ai.ui.digital.speach

internal class ExitAction(private val onExit: () -> Unit) : () -> Unit {
    override fun invoke() {
        onExit()
    }
}
