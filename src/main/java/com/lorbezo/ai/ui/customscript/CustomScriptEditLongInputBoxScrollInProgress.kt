/*
 * Reports whether the given ScrollState is scrolling right now, each time it is invoked.
 */
package com.lorbezo.ai.ui.customscript

import androidx.compose.foundation.ScrollState

internal class CustomScriptEditLongInputBoxScrollInProgress(
    private val textScrollState: ScrollState,
) {
    operator fun invoke(): Boolean = textScrollState.isScrollInProgress
}
