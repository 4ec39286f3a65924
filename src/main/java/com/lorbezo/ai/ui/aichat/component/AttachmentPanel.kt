/*
 * Lays out a full-width row of three equal tiles below the chat input, and each tile forwards its
 * tap to one caller-supplied callback. AttachmentPanel picks the label and icon for each tile.
 * AttachmentEntry draws the shared rounded, tappable tile, with a fixed icon slot above the label.
 * AttachmentVectorIcon sizes and tints the two Material vector icons, and the third tile draws a
 * bitmap resource at the same 28dp so all three icons line up.
 */
package com.lorbezo.ai.ui.aichat.component

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PhotoCamera
import androidx.compose.material.icons.filled.PhotoLibrary
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lorbezo.ai.R

/**
 * 附件面板：拍照、相册、文件三个入口，位于输入框下方。
 */
@Composable
fun AttachmentPanel(
    onCameraClick: () -> Unit,
    onGalleryClick: () -> Unit,
    onFileClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    // Each tile takes weight(1f), so the row's width minus the two 12dp gaps is split into three
    // equal parts. The caller's modifier comes first in the chain, so its own settings apply
    // before the full width and the bottom padding.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .padding(bottom = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        AttachmentEntry(
            label = "拍照",
            onClick = onCameraClick,
            modifier = Modifier.weight(1f)
        ) {
            AttachmentVectorIcon(Icons.Default.PhotoCamera)
        }
        AttachmentEntry(
            label = "相册",
            onClick = onGalleryClick,
            modifier = Modifier.weight(1f)
        ) {
            AttachmentVectorIcon(Icons.Default.PhotoLibrary)
        }
        AttachmentEntry(
            label = "文件",
            onClick = onFileClick,
            modifier = Modifier.weight(1f)
        ) {
            // The file tile draws a mipmap image untinted, unlike the two vector tiles, and
            // matches their 28dp size inside the same 40dp slot.
            Image(
                painter = painterResource(id = R.mipmap.icon_agent_file),
                contentDescription = null,
                modifier = Modifier.size(28.dp)
            )
        }
    }
}

/**
 * The caller's modifier (a weight in every use above) is placed ahead of the tile's own modifiers,
 * and the vertical padding comes last, so the padding lies inside the tappable area.
 */
@Composable
private fun AttachmentEntry(
    label: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    icon: @Composable () -> Unit
) {
    // The whole tile is the touch target; clipping first keeps the ripple inside the corners.
    Column(
        modifier = modifier
            .clip(RoundedCornerShape(16.dp))
            .background(Color(0xFFF7F8FA))
            .clickable(onClick = onClick)
            .padding(vertical = 14.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // The fixed 40dp box holds every icon in the same centred slot, so the labels of all tiles
        // sit at the same height.
        Box(
            modifier = Modifier.size(40.dp),
            contentAlignment = Alignment.Center
        ) {
            icon()
        }
        Spacer(modifier = Modifier.height(6.dp))
        Text(
            text = label,
            color = Color(0xFF111827),
            fontSize = 13.sp
        )
    }
}

@Composable
private fun AttachmentVectorIcon(imageVector: ImageVector) {
    // The icon has no content description of its own; the tile's Text label is the only text on
    // each tile.
    Icon(
        imageVector = imageVector,
        contentDescription = null,
        modifier = Modifier.size(28.dp),
        tint = Color(0xFF111827)
    )
}
