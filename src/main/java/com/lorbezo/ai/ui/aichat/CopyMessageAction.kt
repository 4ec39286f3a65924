/*
 * Copies a message's copy text to the clipboard and confirms with a short toast. Blank or
 * whitespace-only text is skipped entirely, so nothing is written and no toast appears.
 */
package com.lorbezo.ai.ui.aichat

import android.content.Context
import android.widget.Toast
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString
import com.lorbezo.ai.ui.aichat.utils.toCopyText

internal class CopyMessageAction(
    private val message: AiChatMessage,
    private val clipboardManager: ClipboardManager,
    private val context: Context,
) : () -> Unit {
    override fun invoke() {
        val copyText = message.toCopyText()
        if (copyText.isNotBlank()) {
            clipboardManager.setText(AnnotatedString(copyText))
            Toast.makeText(context, "已复制", Toast.LENGTH_SHORT).show()
        }
    }
}
