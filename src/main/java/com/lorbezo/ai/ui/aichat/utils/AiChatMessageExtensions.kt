/*
 * Maps each AiChatContent variant to one string: plain text, Markdown source, image description or
 * file display name. Both functions give the same result for every variant.
 */
package com.lorbezo.ai.ui.aichat.utils

import com.lorbezo.ai.ui.aichat.AiChatContent
import com.lorbezo.ai.ui.aichat.AiChatMessage

/**
 * 返回可复制的聊天内容文本表示。
 */
fun AiChatMessage.toCopyText(): String =
    when (val value = content) {
        is AiChatContent.Text -> value.text
        is AiChatContent.Markdown -> value.markdown
        is AiChatContent.Image -> value.description
        is AiChatContent.File -> value.displayName
    }

/**
 * 通用内容文本预览函数。
 */
internal fun messageContentPreview(content: AiChatContent): String =
    when (content) {
        is AiChatContent.Text -> content.text
        is AiChatContent.Markdown -> content.markdown
        is AiChatContent.Image -> content.description
        is AiChatContent.File -> content.valuePreview()
    }

/**
 * A file's preview is just its displayName, the same string toCopyText returns.
 */
private fun AiChatContent.File.valuePreview(): String = displayName
