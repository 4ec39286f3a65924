/*
 * Does the same index adaptation for keys: it looks up items[index] and applies key.
 */
package com.lorbezo.ai.ui.aichat

private class ItemKeyProvider(
    private val key: (AiChatListItem) -> Any?,
    private val items: List<AiChatListItem>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
