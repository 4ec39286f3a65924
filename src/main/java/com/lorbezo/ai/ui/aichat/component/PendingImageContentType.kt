/*
 * Adapts a per-item content-type function to an index lookup, calling it with items[index]; an
 * out-of-range index throws.
 */
package com.lorbezo.ai.ui.aichat.component

import com.lorbezo.ai.ui.aichat.AiChatPendingImage

private class PendingImageContentType(
    private val contentType: Function1<Any?, Any?>,
    private val items: List<AiChatPendingImage>
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
