/*
 * Sealed states: idle, or processing, done and error, each carrying a message.
 */
package com.lorbezo.ai.ui.dev

sealed class ProcessState {
    object Idle : ProcessState()
    data class Processing(val message: String) : ProcessState()
    data class Done(val message: String) : ProcessState()
    data class Error(val message: String) : ProcessState()
}
