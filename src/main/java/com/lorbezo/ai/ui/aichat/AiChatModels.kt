/*
 * Flattens messages into display rows and keeps their order. A time separator is inserted before a
 * message whenever shouldShowChatTimeSeparator flags the gap from the previous message's time.
 */
package com.lorbezo.ai.ui.aichat

import com.lorbezo.ai.ui.aichat.utils.shouldShowChatTimeSeparator

fun buildAiChatListItems(
    messages: List<AiChatMessage>,
    thresholdMs: Long = 5 * 60 * 1000L,
): List<AiChatListItem> {
    if (messages.isEmpty()) return emptyList()

    // The capacity allows for at most one separator per message.
    val items = ArrayList<AiChatListItem>(messages.size * 2)
    // Stays null for the first message, so the helper receives no previous timestamp.
    var previousTime: Long? = null
    messages.forEach { message ->
        if (shouldShowChatTimeSeparator(
                previousTimestamp = previousTime,
                currentTimestamp = message.createdAt,
                thresholdMs = thresholdMs,
            )
        ) {
            items += AiChatListItem.TimeSeparator(
                anchorMessageId = message.id,
                timestamp = message.createdAt,
            )
        }
        items += AiChatListItem.Message(message)
        previousTime = message.createdAt
    }
    return items
}
