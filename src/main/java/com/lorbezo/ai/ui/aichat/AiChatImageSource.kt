/*
 * An image comes either from a drawable resource ID or from a URI kept as a string.
 */
package com.lorbezo.ai.ui.aichat

sealed interface AiChatImageSource {
    data class Drawable(
        val resId: Int
    ) : AiChatImageSource

    data class UriString(
        val value: String
    ) : AiChatImageSource
}
