/*
 * Turns an item-based content type function into an index-based lookup over items.
 */
package com.lorbezo.ai.ui.aichat

private class ItemContentTypeProvider(
    private val contentType: (AiChatListItem) -> Any?,
    private val items: List<AiChatListItem>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
