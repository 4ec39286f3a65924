/*
 * Turns a per-item key function into an index-based key lookup over the captured items list.
 */
package com.lorbezo.ai.ui.aichat.component

import com.lorbezo.ai.ui.aichat.AiChatPendingImage

private class PendingImageKey(
    private val key: Function1<Any?, Any>,
    private val items: List<AiChatPendingImage>
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any = key(items[index])
}
