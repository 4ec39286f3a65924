/*
 * Shows a chat image in a rounded, cropped bubble sized to follow the image's aspect ratio. A
 * separate painter loads the image at its original size only to learn its intrinsic size, and
 * BoxWithConstraints supplies the available width. resolveImageBubbleSize turns those two into a
 * DpSize, and AsyncImage then loads and draws the model at that size. While the intrinsic size is
 * unspecified or invalid, the bubble uses a fallback box.
 */
package com.lorbezo.ai.ui.aichat.component.message

import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp

import coil.compose.AsyncImage
import coil.compose.rememberAsyncImagePainter
import coil.request.ImageRequest

@Composable
fun AiChatImageMessage(
    model: Any,
    contentDescription: String,
    modifier: Modifier = Modifier,
) {
    // Read only for intrinsic size; AsyncImage below draws the image. Never drawn, this painter
    // gets no draw size, so it loads at the original size instead of waiting for one.
    val painter = rememberAsyncImagePainter(
        model = ImageRequest.Builder(LocalContext.current).data(model).size(coil.size.Size.ORIGINAL).build()
    )
    val intrinsicSize = painter.intrinsicSize

    BoxWithConstraints(modifier = modifier) {
        // Keyed on both inputs, so the size is recomputed once the intrinsic size arrives or the
        // available width changes.
        val imageSize = remember(intrinsicSize, maxWidth) {
            resolveImageBubbleSize(
                intrinsicSize = intrinsicSize,
                maxWidth = maxWidth,
            )
        }
        AsyncImage(
            model = model,
            contentDescription = contentDescription,
            modifier = Modifier
                .width(imageSize.width)
                .height(imageSize.height)
                .clip(RoundedCornerShape(16.dp)),
            contentScale = ContentScale.Crop,
        )
    }
}

/**
 * Fits height first, then clamps width and height. For example, with maxWidth 300dp and a 1000x500
 * image (ratio 2), the width is 220*2=440, clamped to 300, and the height is 300/2=150, giving
 * 300x150.
 */
private fun resolveImageBubbleSize(
    intrinsicSize: Size,
    maxWidth: Dp,
): DpSize {
    val maxHeight = 220.dp
    val minHeight = 120.dp
    val minWidth = 120.dp
    // Used only by the fallback below; the fitted width is clamped to maxWidth instead, so it can
    // exceed 220dp.
    val safeMaxWidth = if (maxWidth < 220.dp) maxWidth else 220.dp
    if (
        intrinsicSize == Size.Unspecified ||
        intrinsicSize.width.isInfinite() ||
        intrinsicSize.height.isInfinite() ||
        intrinsicSize.width.isNaN() ||
        intrinsicSize.height.isNaN() ||
        intrinsicSize.width <= 0f ||
        intrinsicSize.height <= 0f
    ) {
        return DpSize(width = safeMaxWidth, height = maxHeight)
    }

    val aspectRatio = intrinsicSize.width / intrinsicSize.height

    var targetWidth = maxHeight * aspectRatio

    // For a 500x1000 image (ratio 0.5), the width is 110, which is raised to 120. The height is
    // then 240, which is cut to 220, so the bubble is 120x220 and Crop trims the image.
    if (targetWidth < minWidth) {
        targetWidth = minWidth
    }
    if (targetWidth > maxWidth) {
        targetWidth = maxWidth
    }

    var targetHeight = targetWidth / aspectRatio
    if (targetHeight < minHeight) {
        targetHeight = minHeight
    }
    if (targetHeight > maxHeight) {
        targetHeight = maxHeight
    }

    return DpSize(
        width = targetWidth,
        height = targetHeight,
    )
}
