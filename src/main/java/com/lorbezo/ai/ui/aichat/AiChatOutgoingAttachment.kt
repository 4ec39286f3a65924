/*
 * Pairs an outgoing attachment's kind (image, file or audio) with its file URL.
 */
package com.lorbezo.ai.ui.aichat

data class AiChatOutgoingAttachment(
    val kind: Kind,
    val fileUrl: String,
) {
    enum class Kind { IMAGE, FILE, AUDIO }
}
