/*
 * Provides a no-argument callback that sets the shared export scale mode to 0.
 */
package com.lorbezo.ai.ui.dev.pagviewer

import androidx.compose.runtime.MutableState

internal class ExportScaleMode0Setter(
    private val scaleMode: MutableState<Int>,
) : () -> Unit {
    override fun invoke() {
        scaleMode.value = 0
    }
}
