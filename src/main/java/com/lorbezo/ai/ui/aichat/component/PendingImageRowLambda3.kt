/*
 * Lazy-list item content that shows the add-image card, passing the camera and gallery click
 * callbacks through in that order.
 */
package com.lorbezo.ai.ui.aichat.component

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

private class PendingImageRowLambda3(
    private val onAddImageCameraClick: () -> Unit,
    private val onAddImageGalleryClick: () -> Unit
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        ImageAddCard(onAddImageCameraClick, onAddImageGalleryClick)
    }
}
