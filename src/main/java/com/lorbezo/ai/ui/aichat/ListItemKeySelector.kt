/*
 * Uses each list item's own key property as its list key.
 */
package com.lorbezo.ai.ui.aichat

private object ListItemKeySelector : (AiChatListItem) -> Any? {
    override fun invoke(item: AiChatListItem): Any? = item.key
}
