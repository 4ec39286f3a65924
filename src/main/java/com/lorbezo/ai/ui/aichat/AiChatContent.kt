/*
 * Closed set of chat content kinds (text, markdown, image or file), so renderers can branch over
 * every kind with an exhaustive when.
 */
package com.lorbezo.ai.ui.aichat

sealed interface AiChatContent {
    data class Text(
        val text: String
    ) : AiChatContent

    data class Markdown(
        val markdown: String
    ) : AiChatContent

    data class Image(
        val source: AiChatImageSource,
        val description: String = ""
    ) : AiChatContent

    /**
     * Only the display name is required. The MIME type and URI may be null.
     */
    data class File(
        val displayName: String,
        val mimeType: String? = null,
        val uriString: String? = null
    ) : AiChatContent
}
