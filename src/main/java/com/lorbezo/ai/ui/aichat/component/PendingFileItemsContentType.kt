package com.lorbezo.ai.ui.aichat.component

import com.lorbezo.ai.ui.aichat.AiChatPendingFile

// Maps a list index to the content type of the item at that index.
private class PendingFileItemsContentType(
    private val contentType: (AiChatPendingFile) -> Any?,
    private val items: List<AiChatPendingFile>,
) : (Int) -> Any? {
    /**
     * The index must be within items; a null content type is returned unchanged.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
