/*
 * Supplies a new Compose state set to false each time it is invoked.
 */
package com.lorbezo.ai.ui.aichat

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal object InputModeStateFactory : () -> MutableState<Boolean> {
    override fun invoke(): MutableState<Boolean> = mutableStateOf(false)
}
