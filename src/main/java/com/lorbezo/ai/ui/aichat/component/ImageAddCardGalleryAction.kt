/*
 * Callback that sets the shared expanded state to false, then invokes the gallery click handler.
 */
package com.lorbezo.ai.ui.aichat.component

import androidx.compose.runtime.MutableState

private class ImageAddCardGalleryAction(
    private val onGalleryClick: () -> Unit,
    private val expanded: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        expanded.value = false
        onGalleryClick()
    }
}
