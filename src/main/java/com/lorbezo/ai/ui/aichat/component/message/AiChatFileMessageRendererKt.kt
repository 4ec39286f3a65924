@file:JvmName("AiChatFileMessageRendererKt")

package com.lorbezo.ai.ui.aichat.component.message

// Label from the file extension, else the MIME subtype, else "FILE".
internal fun fileTypeLabel(displayName: String, mimeType: String?): String =
    displayName.substringAfterLast('.', "")
        .uppercase()
        .ifBlank { mimeType?.substringAfterLast('/')?.uppercase()?.ifBlank { null } ?: "FILE" }
