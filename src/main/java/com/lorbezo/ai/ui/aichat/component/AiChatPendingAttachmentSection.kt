/*
 * Shows the attachments waiting to be sent as up to two horizontally scrolling rows: image
 * thumbnails first, then file cards, each row drawn only when its list is non-empty. Every tile
 * layers an upload-status overlay and a round remove button over its content. Removal reports the
 * item's id through a callback, so the caller owns both lists and must recompose with updated ones
 * for a tile to disappear. Each row ends with an add card while it holds fewer than nine items.
 * The image add card opens a camera-or-gallery dropdown, while the file add card fires its
 * callback directly.
 */
package com.lorbezo.ai.ui.aichat.component

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.PhotoCamera
import androidx.compose.material.icons.filled.PhotoLibrary
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import coil.request.ImageRequest
import com.lorbezo.ai.ui.aichat.AiChatPendingFile
import com.lorbezo.ai.ui.aichat.AiChatPendingImage
import com.lorbezo.ai.ui.aichat.AttachmentUploadStatus

/**
 * When both lists are empty this section draws nothing at all, add cards included. The 10dp
 * spacing is applied only between rows that are actually present.
 */
@Composable
fun AiChatPendingAttachmentSection(
    pendingImages: List<AiChatPendingImage>,
    pendingFiles: List<AiChatPendingFile>,
    onRemoveImage: (String) -> Unit,
    onAddImageCameraClick: () -> Unit,
    onAddImageGalleryClick: () -> Unit,
    onRemoveFile: (String) -> Unit,
    onAddFileClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    Column(modifier = modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        if (pendingImages.isNotEmpty()) {
            PendingImageRow(
                images = pendingImages,
                onRemoveImage = onRemoveImage,
                onAddImageCameraClick = onAddImageCameraClick,
                onAddImageGalleryClick = onAddImageGalleryClick
            )
        }
        if (pendingFiles.isNotEmpty()) {
            PendingFileRow(
                files = pendingFiles,
                onRemoveFile = onRemoveFile,
                onAddFileClick = onAddFileClick
            )
        }
    }
}

@Composable
private fun PendingImageRow(
    images: List<AiChatPendingImage>,
    onRemoveImage: (String) -> Unit,
    onAddImageCameraClick: () -> Unit,
    onAddImageGalleryClick: () -> Unit
) {
    LazyRow(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
        // Keying by id keeps each thumbnail's composition and loaded image with the same item when
        // others are removed. Ids must be unique within the list, because a lazy list throws on
        // duplicate keys.
        items(images, key = { image -> image.id }) { image ->
            Box(modifier = Modifier.size(92.dp)) {
                val context = LocalContext.current
                // Crop scales the image to fill the whole 92dp square. Clipping before the
                // background keeps the grey placeholder inside the same rounded corners.
                AsyncImage(
                    model = ImageRequest.Builder(context)
                        .data(image.uriString)
                        .crossfade(false)
                        .build(),
                    contentDescription = "待发送图片",
                    contentScale = ContentScale.Crop,
                    modifier = Modifier
                        .fillMaxSize()
                        .clip(RoundedCornerShape(18.dp))
                        .background(Color(0xFFF2F2F2))
                )
                // The overlay is drawn after the image and before the remove button. It therefore
                // covers the thumbnail, while the button stays on top and clickable during upload
                // or after a failure.
                AttachmentUploadOverlay(status = image.uploadStatus)
                RemoveAttachmentButton(
                    onClick = { onRemoveImage(image.id) },
                    modifier = Modifier
                        .align(Alignment.TopEnd)
                        .padding(4.dp)
                )
            }
        }
        // The add card is only offered while fewer than 9 images are pending
        if (images.size < 9) {
            // Appended after the keyed thumbnails, so the add card is always the last item and
            // scrolls with them.
            item {
                ImageAddCard(
                    onCameraClick = onAddImageCameraClick,
                    onGalleryClick = onAddImageGalleryClick
                )
            }
        }
    }
}

@Composable
private fun PendingFileRow(
    files: List<AiChatPendingFile>,
    onRemoveFile: (String) -> Unit,
    onAddFileClick: () -> Unit
) {
    LazyRow(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
        // Same id-key rule as the image row: ids must be unique, and each card's state follows its
        // file when the list changes.
        items(files, key = { file -> file.id }) { file ->
            Column(modifier = Modifier.width(148.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Box(modifier = Modifier.size(width = 148.dp, height = 92.dp)) {
                    Row(
                        modifier = Modifier
                            .fillMaxSize()
                            .clip(RoundedCornerShape(18.dp))
                            .background(Color(0xFFF2F2F2))
                            .padding(horizontal = 12.dp, vertical = 10.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Box(
                            modifier = Modifier
                                .size(64.dp)
                                .clip(RoundedCornerShape(14.dp))
                                .background(Color(0xFFE3E3E3)),
                            contentAlignment = Alignment.Center
                        ) {
                            // The badge text comes from fileTypeLabel, so "report.pdf" shows
                            // "PDF". With one line and the default overflow, a long extension is
                            // simply cut at the 64dp badge edge.
                            Text(
                                text = fileTypeLabel(displayName = file.displayName, mimeType = file.mimeType),
                                fontSize = 14.sp,
                                fontWeight = FontWeight.SemiBold,
                                color = Color(0xFF111111),
                                modifier = Modifier.padding(horizontal = 1.dp),
                                maxLines = 1
                            )
                        }

                        // weight(1f) gives the name whatever width remains after the 64dp badge
                        // and the 10dp start padding. 23.sp / 2f works out to 11.5sp text on a
                        // 15.5sp line height.
                        Column(modifier = Modifier.padding(start = 10.dp).weight(1f)) {
                            Text(
                                text = file.displayName,
                                fontSize = 23.sp / 2f,
                                lineHeight = 31.sp / 2f,
                                fontWeight = FontWeight.Medium,
                                color = Color(0xFF111111),
                                maxLines = 2,
                                overflow = TextOverflow.Ellipsis
                            )
                        }
                    }
                    // Stacked in the same order as on image tiles: the overlay covers the card,
                    // and the remove button sits above it.
                    AttachmentUploadOverlay(status = file.uploadStatus)
                    RemoveAttachmentButton(
                        onClick = { onRemoveFile(file.id) },
                        modifier = Modifier
                            .align(Alignment.TopEnd)
                            .padding(4.dp)
                    )
                }

                // The caption under each card maps UPLOADING and FAILED to their own wording. Any
                // other status value goes to the else branch and is shown with the uploaded
                // wording.
                Text(
                    text = "上传状态：${
                        when (file.uploadStatus) {
                            AttachmentUploadStatus.UPLOADING -> "上传中"
                            AttachmentUploadStatus.FAILED -> "失败"
                            else -> "已上传"
                        }
                    }",
                    fontSize = 11.sp,
                    color = Color(0xFF5C5C5C),
                    modifier = Modifier.padding(start = 2.dp),
                    maxLines = 1
                )
            }
        }
        // The add card is only offered while fewer than 9 files are pending
        if (files.size < 9) {
            item {
                AddAttachmentCard(onClick = onAddFileClick)
            }
        }
    }
}

/**
 * Sets no size of its own. The box wraps the 30dp icon unless the caller's modifier sizes it, as
 * ImageAddCard does with 92dp. Clipping before clickable keeps the press ripple inside the rounded
 * shape.
 */
@Composable
internal fun AddAttachmentCard(
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    Box(
        modifier = modifier
            .clip(RoundedCornerShape(18.dp))
            .background(Color(0xFFF3F4F6))
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        Icon(
            imageVector = Icons.Default.Add,
            contentDescription = "添加",
            modifier = Modifier.size(30.dp),
            tint = Color(0xFF111827)
        )
    }
}

@Composable
internal fun ImageAddCard(
    onCameraClick: () -> Unit,
    onGalleryClick: () -> Unit
) {
    // Menu visibility is local remembered state. A tap on the card opens the menu, and either
    // dismissing it or choosing an item closes it again.
    var expanded by remember { mutableStateOf(false) }
    // The wrapping Box anchors the dropdown to the card, so the menu opens from the card's
    // position rather than elsewhere in the row.
    Box(contentAlignment = Alignment.TopStart) {
        AddAttachmentCard(
            onClick = { expanded = true },
            modifier = Modifier.size(92.dp)
        )
        DropdownMenu(
            expanded = expanded,
            onDismissRequest = { expanded = false },
            modifier = Modifier.background(Color.White)
        ) {
            // expanded is cleared before the callback runs, so the menu is already closed by the
            // time the camera or gallery flow starts.
            DropdownMenuItem(
                text = { Text(text = "拍照") },
                onClick = {
                    expanded = false
                    onCameraClick()
                },
                leadingIcon = { Icon(imageVector = Icons.Default.PhotoCamera, contentDescription = null) }
            )
            DropdownMenuItem(
                text = { Text(text = "从相册选择") },
                onClick = {
                    expanded = false
                    onGalleryClick()
                },
                leadingIcon = { Icon(imageVector = Icons.Default.PhotoLibrary, contentDescription = null) }
            )
        }
    }
}

@Composable
internal fun AttachmentUploadOverlay(status: AttachmentUploadStatus) {
    // Only UPLOADING and FAILED draw anything, each a full-size scrim filling the parent tile. The
    // failed scrim is darker (alpha 0x99 against 0x66). Any other status falls to else and leaves
    // the content uncovered.
    when (status) {
        AttachmentUploadStatus.UPLOADING -> {
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(Color(0x66000000)),
                contentAlignment = Alignment.Center
            ) {
                CircularProgressIndicator(
                    modifier = Modifier.size(26.dp),
                    color = Color.White,
                    strokeWidth = 2.5.dp
                )
            }
        }

        AttachmentUploadStatus.FAILED -> {
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(Color(0x99000000)),
                contentAlignment = Alignment.Center
            ) {
                Text(
                    text = "上传失败",
                    color = Color.White,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Medium
                )
            }
        }

        else -> Unit
    }
}

@Composable
internal fun RemoveAttachmentButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    // The caller's modifier is applied before size. On the tiles that means align and 4dp padding
    // come first, so the 24dp circle sits inset 4dp from the top-end corner.
    Box(
        modifier = modifier
            .size(24.dp)
            .clip(CircleShape)
            .background(Color(0xAA4B5563))
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        Icon(
            imageVector = Icons.Default.Close,
            contentDescription = "删除",
            modifier = Modifier.size(13.dp),
            tint = Color.White
        )
    }
}

/**
 * Builds the short upper-case badge text for a file card. The extension from the display name
 * wins, the MIME subtype is the fallback, and "OTHERS" is used when neither yields anything.
 */
internal fun fileTypeLabel(
    displayName: String,
    mimeType: String?
): String {
    // The "" default makes a name with no dot, such as "README", give an empty extension. Only the
    // last dot counts: "archive.tar.gz" gives "GZ", ".bashrc" gives "BASHRC", and a trailing dot
    // in "file." gives "".
    val extension = displayName.substringAfterLast('.', "").uppercase()
    if (extension.isNotBlank()) {
        return extension
    }

    // Takes the part after the last slash: "application/pdf" gives "PDF", and a value with no
    // slash, such as "text", is kept whole as "TEXT". A null MIME type, or one with nothing after
    // its slash such as "image/", ends as "OTHERS".
    return mimeType
        ?.substringAfterLast('/')
        ?.uppercase()
        ?.ifBlank { null }
        ?: "OTHERS"
}
