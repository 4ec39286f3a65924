/*
 * Groups the text, images and files that are sent together in one chat submission.
 */
package com.lorbezo.ai.ui.aichat

internal data class AiChatSubmission(
    val text: String,
    val images: List<AiChatPendingImage>,
    val files: List<AiChatPendingFile>,
)
