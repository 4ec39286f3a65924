/*
 * Stores two chat settings, the service mode and the attachment transfer mode, in MMKV. Each get
 * reads the stored string again and maps it through that type's fromStorage, with the DEFAULT
 * value's storageValue as the fallback string when nothing is stored. Each set writes
 * storageValue.
 */
package com.lorbezo.ai.ui.aichat

import com.lorbezo.ai.util.MMKVUtils

object AiChatServiceSettings {
    private const val KEY_SERVICE_MODE = "aichat.service.mode"
    private const val KEY_ATTACHMENT_TRANSFER_MODE = "aichat.coze.attachmentTransferMode"

    var serviceMode: AiChatServiceMode
        get() = AiChatServiceMode.fromStorage(
            MMKVUtils.getString(KEY_SERVICE_MODE, AiChatServiceMode.DEFAULT.storageValue)
        )
        set(value) {
            MMKVUtils.put(KEY_SERVICE_MODE, value.storageValue)
        }

    var cozeAttachmentTransferMode: CozeAttachmentTransferMode
        get() = CozeAttachmentTransferMode.fromStorage(
            MMKVUtils.getString(KEY_ATTACHMENT_TRANSFER_MODE, CozeAttachmentTransferMode.DEFAULT.storageValue)
        )
        set(value) {
            MMKVUtils.put(KEY_ATTACHMENT_TRANSFER_MODE, value.storageValue)
        }
}
