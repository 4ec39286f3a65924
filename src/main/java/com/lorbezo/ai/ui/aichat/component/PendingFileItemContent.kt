/*
 * Draws one pending file attachment as a fixed-size card in a lazy list. The list and the remove
 * callback are fixed at construction. invoke receives a LazyItemScope and an index, and reads the
 * file at that index. The card stacks the file name over a row holding an icon, a type label and
 * an upload status indicator. A remove button sits on top at the top-end corner and passes the
 * whole file object back through the callback.
 */
package com.lorbezo.ai.ui.aichat.component

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lorbezo.ai.R
import com.lorbezo.ai.ui.aichat.AiChatPendingFile
import com.lorbezo.ai.ui.aichat.AttachmentUploadStatus

internal class PendingFileItemContent(
    private val items: List<AiChatPendingFile>,
    private val onRemoveFile: (AiChatPendingFile) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        with(scope) {
            // The index is looked up in the list given at construction, so it must be in 0 until
            // items.size, or this read throws IndexOutOfBoundsException.
            val file = items[index]
            // clip comes before background in the chain, so the light fill is drawn inside the 18
            // dp rounded shape and its corners stay rounded.
            Box(
                modifier = Modifier
                    .width(188.dp)
                    .height(98.dp)
                    .clip(RoundedCornerShape(18.dp))
                    .background(Color(0xFFF7F8FA)),
                contentAlignment = Alignment.TopStart,
            ) {
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 14.dp, vertical = 12.dp),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    // The 28 dp end padding keeps the name clear of the remove button overlaid at
                    // the top-end corner. Long names wrap to two lines and then end in an
                    // ellipsis.
                    Text(
                        text = file.displayName,
                        modifier = Modifier.padding(end = 28.dp),
                        color = Color(0xFF111827),
                        fontSize = 14.sp,
                        fontWeight = FontWeight.Medium,
                        lineHeight = 18.sp,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 2,
                    )
                    Spacer(modifier = Modifier.height(14.dp))
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // The icon is always the same file drawable whatever the type; the type
                        // shows only in the label beside it.
                        Image(
                            painter = painterResource(R.mipmap.icon_agent_file),
                            contentDescription = "文件",
                            modifier = Modifier.size(32.dp),
                        )
                        // The label is derived from both the display name and the mime type via
                        // fileTypeLabel.
                        Text(
                            text = fileTypeLabel(file.displayName, file.mimeType),
                            color = Color(0xFF6B7280),
                            fontSize = 12.sp,
                        )
                        // UPLOADING shows a 14 dp spinner and FAILED shows red text. Every other
                        // status draws nothing, so a finished upload leaves only the icon and
                        // label.
                        when (file.uploadStatus) {
                            AttachmentUploadStatus.UPLOADING -> {
                                CircularProgressIndicator(
                                    modifier = Modifier.size(14.dp),
                                    color = Color(0xFF6B7280),
                                    strokeWidth = 2.dp,
                                )
                            }
                            AttachmentUploadStatus.FAILED -> {
                                Text(
                                    text = "上传失败",
                                    color = Color(0xFFEF4444),
                                    fontSize = 12.sp,
                                )
                            }
                            else -> Unit
                        }
                    }
                }
                // Declared after the Column inside the Box, so it is drawn above the text.
                // align(TopEnd) comes from the BoxScope of that Box.
                RemoveAttachmentButton(
                    onClick = { onRemoveFile(file) },
                    modifier = Modifier
                        .align(Alignment.TopEnd)
                        .padding(5.dp),
                )
            }
        }
    }
}
