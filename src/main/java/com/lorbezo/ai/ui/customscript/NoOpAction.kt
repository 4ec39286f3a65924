/*
 * A private function object that takes no arguments and does nothing when invoked.
 */
package com.lorbezo.ai.ui.customscript

private object NoOpAction : () -> Unit {
    override fun invoke() {
    }
}
