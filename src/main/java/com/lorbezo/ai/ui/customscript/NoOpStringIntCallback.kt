/*
 * A private callback that takes a string and an integer, ignores both, and does nothing.
 */
package com.lorbezo.ai.ui.customscript

private object NoOpStringIntCallback : (String, Int) -> Unit {
    override fun invoke(p1: String, p2: Int) {
    }
}
