/*
 * Renders one pending image of a lazy list by index as a 92dp rounded tile holding the cropped
 * image, an upload-status overlay and a remove button in the top-end corner. The items list and
 * the removal callback are fixed at construction, so each index passed in must be valid for that
 * same list.
 */
package com.lorbezo.ai.ui.aichat.component

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.lorbezo.ai.ui.aichat.AiChatPendingImage

private class PendingImageItemContent(
    private val items: List<AiChatPendingImage>,
    private val onRemoveImage: Function1<AiChatPendingImage, Unit>
) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        val pendingImage = items[index]
        // Clip comes before background, so both the grey fill and the image take the 18dp rounded
        // corners.
        Box(
            modifier = Modifier
                .size(92.dp)
                .clip(RoundedCornerShape(18.dp))
                .background(Color(0xFFF3F4F6))
        ) {
            AsyncImage(
                model = pendingImage.uriString,
                contentDescription = "待发送图片",
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop
            )
            // Drawn after the image so it sits on top of it; the remove button is drawn last and
            // stays above the overlay.
            AttachmentUploadOverlay(pendingImage.uploadStatus)
            RemoveAttachmentButton(
                { onRemoveImage(pendingImage) },
                Modifier
                    .align(Alignment.TopEnd)
                    .padding(5.dp)
            )
        }
    }
}
