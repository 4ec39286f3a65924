/*
 * Simulates a streaming assistant without a network. A canned reply is chosen from the prompt or
 * the attachment hint and cut into small text pieces. The pieces are emitted one by one, with a
 * short delay between them, and a done marker ends the stream. Appending each delta in order
 * rebuilds the full reply.
 */
package com.lorbezo.ai.ui.aichat

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

class AiChatMockRepository {

    fun createInitialMessages(): List<AiChatMessage> = AiChatMockDataFactory.createInitialMessages()

    /**
     * Cold flow: the reply is built only when the flow is collected, and every new collection
     * replays it from the start.
     */
    fun streamAssistantReply(
        prompt: String,
        attachmentHint: String? = null,
    ): Flow<AiChatStreamChunk> = flow {
        val fullReply = buildReply(prompt, attachmentHint)
        val chunks = chunkText(fullReply)
        chunks.forEach { chunk ->
            delay(45)
            emit(AiChatStreamChunk(delta = chunk))
        }
        // Terminal chunk with an empty delta and done = true, sent after every text piece so
        // collectors know streaming has ended.
        emit(AiChatStreamChunk(delta = "", done = true))
    }

    private fun buildReply(prompt: String, attachmentHint: String?): String {
        // A non-blank attachment hint takes priority, and the prompt is ignored.
        if (!attachmentHint.isNullOrBlank()) {
            return """
                已收到你的$attachmentHint。
                
                当前还是 **Mock 模式**，我先把这条附件作为聊天上下文展示出来；后续接入真实接口后，可以在这里补上传、识图或文件解析能力。
                """.trimIndent()
        }

        val normalized = prompt.trim()
        return when {
            // Branches are tested in order and the first match wins. Because "md" is a
            // case-insensitive substring test, any prompt containing those two letters picks the
            // Markdown sample before the Chinese keyword check runs.
            normalized.contains("markdown", ignoreCase = true) || normalized.contains("md", ignoreCase = true) -> {
                """
                下面给你一个 Markdown 示例：
                
                ## 标题
                1. 支持流式输出
                2. 支持 **粗体**
                3. 支持 `code`
                
                > 这部分内容会随着 SSE 分片逐步渲染出来。
                """.trimIndent()
            }
            normalized.contains("图片") || normalized.contains("相册") -> {
                """
                你可以直接通过底部 `+` 打开：
                
                - 相机
                - 相册
                - 文件
                
                现在图片会以消息气泡展示，后续接入大模型后可以继续扩展成图片理解流程。
                """.trimIndent()
            }
            else -> """
                我先用 Mock 数据回复你：`$normalized`
                
                这条消息走的是模拟 SSE 分片输出，所以你现在看到的是打字机效果。后续只要把真实接口返回的增量内容接到同一条更新链路里，UI 层不用重写。
                """.trimIndent()
        }
    }

    /**
     * Splits the text into pieces of 1 to 4 characters based on position: a newline is its own
     * piece, otherwise 2 at multiples of 11, 4 at other multiples of 7, and 3 elsewhere.
     * Concatenating the pieces restores the input. For "abcdefgh", index 0 gives "ab", index 2
     * gives "cde" and index 5 gives "fgh". Only the first character is checked, so a piece can
     * still contain a later newline.
     */
    private fun chunkText(content: String): List<String> {
        val result = mutableListOf<String>()
        var index = 0
        while (index < content.length) {
            val step = when (content[index]) {
                '\n' -> 1
                else -> when {
                    index % 11 == 0 -> 2
                    index % 7 == 0 -> 4
                    else -> 3
                }
            }
            // Clamps the last piece so substring never runs past the end.
            val end = (index + step).coerceAtMost(content.length)
            result += content.substring(index, end)
            index = end
        }
        return result
    }
}
