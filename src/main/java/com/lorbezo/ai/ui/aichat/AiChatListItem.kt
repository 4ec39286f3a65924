/*
 * Rows of the chat list, either messages or time separators, each with a string key that
 * identifies it in the list.
 */
package com.lorbezo.ai.ui.aichat

sealed interface AiChatListItem {
    val key: String

    data class Message(
        val message: AiChatMessage
    ) : AiChatListItem {
        override val key: String = "msg-${message.id}"
    }

    data class TimeSeparator(
        val anchorMessageId: String,
        val timestamp: Long
    ) : AiChatListItem {
        /**
         * The prefixes keep keys distinct: for ID "5", the message row is "msg-5" and its
         * separator is "time-5".
         */
        override val key: String = "time-$anchorMessageId"
    }
}
