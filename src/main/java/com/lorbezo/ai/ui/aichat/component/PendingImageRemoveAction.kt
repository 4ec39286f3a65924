/*
 * A no-argument callback bound to one pending image that passes that image's id to the removal
 * handler.
 */
package com.lorbezo.ai.ui.aichat.component

import com.lorbezo.ai.ui.aichat.AiChatPendingImage

internal class PendingImageRemoveAction(
    private val onRemoveImage: (String) -> Unit,
    private val image: AiChatPendingImage,
) : () -> Unit {
    override fun invoke() {
        onRemoveImage(image.id)
    }
}
