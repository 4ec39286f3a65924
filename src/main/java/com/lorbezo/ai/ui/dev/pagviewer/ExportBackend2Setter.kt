/*
 * Provides a no-argument callback that sets the shared export backend state to 2.
 */
package com.lorbezo.ai.ui.dev.pagviewer

import androidx.compose.runtime.MutableState

internal class ExportBackend2Setter(
    private val backend: MutableState<Int>,
) : () -> Unit {
    override fun invoke() {
        backend.value = 2
    }
}
