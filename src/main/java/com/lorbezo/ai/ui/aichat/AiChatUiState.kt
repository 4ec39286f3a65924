/*
 * Holds one immutable snapshot of the AI chat screen's state: input text, messages, pending
 * attachments, panel and sending flags, service mode and suggestions.
 */
package com.lorbezo.ai.ui.aichat

/**
 * The defaults describe a fresh screen, with empty input and lists and nothing sending, while
 * history starts marked as loading and as having more pages.
 */
data class AiChatUiState(
    val title: String = "做到AI",
    val subtitle: String = "内容由AI生成",
    val inputText: String = "",
    val messages: List<AiChatMessage> = emptyList(),
    val pendingImages: List<AiChatPendingImage> = emptyList(),
    val pendingFiles: List<AiChatPendingFile> = emptyList(),
    val isAttachmentPanelVisible: Boolean = false,
    val isSending: Boolean = false,
    val isLoadingHistory: Boolean = true,
    val hasMoreHistory: Boolean = true,
    val serviceMode: AiChatServiceMode = AiChatServiceMode.DEFAULT,
    val suggestions: List<String> = listOf(
        "帮我写一段短视频文案",
        "总结这张图里的内容",
        "给我一个 Markdown 示例"
    )
)
