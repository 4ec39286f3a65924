/*
 * Returns a pending image's id string as its key, from one stateless shared instance.
 */
package com.lorbezo.ai.ui.aichat.component

import com.lorbezo.ai.ui.aichat.AiChatPendingImage

internal object PendingImageIdKey : (AiChatPendingImage) -> String {
    override fun invoke(item: AiChatPendingImage): String = item.id
}
