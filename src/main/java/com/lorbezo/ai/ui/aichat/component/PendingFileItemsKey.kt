package com.lorbezo.ai.ui.aichat.component

import com.lorbezo.ai.ui.aichat.AiChatPendingFile

// Maps a list index to the key of the item at that index.
private class PendingFileItemsKey(
    private val key: (AiChatPendingFile) -> Any,
    private val items: List<AiChatPendingFile>,
) : (Int) -> Any {
    /**
     * The index must be within items, or the lookup throws IndexOutOfBoundsException.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
