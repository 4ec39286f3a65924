/*
 * Builds the seed conversation, a single assistant text greeting, with a new id and timestamp on
 * every call.
 */
package com.lorbezo.ai.ui.aichat

object AiChatMockDataFactory {
    fun createInitialMessages(): List<AiChatMessage> = listOf(
        AiChatMessage(
            role = AiChatRole.ASSISTANT,
            content = AiChatContent.Text(
                text = "你好!我是你的AI伙伴。今天有什么我可以帮你的吗?你可以直接跟我说话，或者发照片给我。"
            ),
        ),
    )
}
