/*
 * Lays out a file attachment inside a chat message as one row: a fixed circular badge with a
 * document icon, then a column with the file's display name above a small pill holding its type
 * label. The caller supplies the text colour, and the name and both pill colours are derived from
 * it, so the row follows the surrounding bubble's styling.
 */
package com.lorbezo.ai.ui.aichat.component.message

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Description
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The caller's modifier is applied before the row's own padding, so any size or click handling it
 * adds covers the padded area.
 */
@Composable
fun AiChatFileMessage(
    displayName: String,
    fileTypeLabel: String,
    textColor: Color,
    modifier: Modifier = Modifier,
) {
    Row(
        modifier = modifier.padding(horizontal = 16.dp, vertical = 14.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The column only centres the icon in a 44dp circle, and the badge colours are fixed and
        // ignore textColor.
        Column(
            modifier = Modifier
                .size(44.dp)
                .background(color = Color(0xFFF3F4F6), shape = CircleShape),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Icon(
                imageVector = Icons.Default.Description,
                contentDescription = "文件",
                tint = Color(0xFF2563EB),
            )
        }

        // The text column is capped at 180dp, so with 16dp side paddings, the 44dp badge and the
        // 12dp gap the row is at most 268dp wide.
        Column(
            modifier = Modifier.widthIn(max = 180.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Long names wrap to two lines, then end in an ellipsis.
            Text(
                text = displayName,
                color = textColor,
                fontSize = 15.sp,
                fontWeight = FontWeight.Medium,
                lineHeight = 20.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 2,
            )
            Spacer(modifier = Modifier.size(6.dp))
            // The pill fill is textColor at 8% alpha and its text is textColor at 72%, so it reads
            // as secondary to the name. The label has no line limit.
            Text(
                text = fileTypeLabel,
                modifier = Modifier
                    .background(
                        color = textColor.copy(alpha = 0.08f),
                        shape = RoundedCornerShape(10.dp),
                    )
                    .padding(horizontal = 8.dp, vertical = 4.dp),
                color = textColor.copy(alpha = 0.72f),
                fontSize = 12.sp,
            )
        }
    }
}
