/*
 * Forwards a scrolling signal to the callback, but only when scrolling is true.
 */
package com.lorbezo.ai.ui.customscript

internal class CustomScriptEditLongInputBoxUserScroll(
    private val onContentUserScroll: () -> Unit,
) {
    suspend operator fun invoke(scrolling: Boolean) {
        if (scrolling) onContentUserScroll()
    }
}
