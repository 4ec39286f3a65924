/*
 * Lists two chat backends, each with a fixed string used for saving. toggled switches to the other
 * backend.
 */
package com.lorbezo.ai.ui.aichat

enum class AiChatServiceMode(
    val storageValue: String
) {
    SELF_HOSTED("self_hosted"),
    COZE_DIRECT("coze_direct");

    val displayName: String
        get() = when (this) {
            SELF_HOSTED -> "自有服务"
            COZE_DIRECT -> "Coze 服务"
        }

    fun toggled(): AiChatServiceMode = when (this) {
        SELF_HOSTED -> COZE_DIRECT
        COZE_DIRECT -> SELF_HOSTED
    }

    companion object {
        val DEFAULT = SELF_HOSTED
        fun fromStorage(value: String?): AiChatServiceMode {
            // A null or unknown saved value falls back to SELF_HOSTED.
            return entries.firstOrNull { it.storageValue == value } ?: DEFAULT
        }
    }
}
