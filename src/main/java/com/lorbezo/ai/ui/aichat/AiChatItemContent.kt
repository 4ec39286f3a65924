/*
 * Renders one chat list row chosen by index. A time separator becomes a formatted separator label.
 * A message becomes a message item that is flagged when its id equals lastMessageId and gets a
 * copy action bound to that message. The list, last message id, clipboard and context are fixed at
 * construction, so a changed list needs a new instance.
 */
package com.lorbezo.ai.ui.aichat

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.ClipboardManager
import com.lorbezo.ai.ui.aichat.component.AiChatTimeSeparator
import com.lorbezo.ai.ui.aichat.component.message.AiChatMessageItem
import com.lorbezo.ai.ui.aichat.utils.formatChatTimeSeparator

class AiChatItemContent(
    private val items: List<AiChatListItem>,
    private val lastMessageId: String?,
    private val clipboardManager: ClipboardManager,
    private val context: Context,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int
    ) {
        when (val item = items[index]) {
            is AiChatListItem.TimeSeparator -> {
                AiChatTimeSeparator(formatChatTimeSeparator(item.timestamp))
            }

            is AiChatListItem.Message -> {
                val message = item.message
                AiChatMessageItem(
                    message,
                    lastMessageId == message.id,
                    CopyMessageAction(message, clipboardManager, context),
                )
            }
        }
    }
}
