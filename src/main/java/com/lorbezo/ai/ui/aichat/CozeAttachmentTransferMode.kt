/*
 * Defines the two attachment transfer modes, each with a string used for storage and a label for
 * display, and maps stored text back to a mode.
 */
package com.lorbezo.ai.ui.aichat

enum class CozeAttachmentTransferMode(val storageValue: String) {
    OSS_URL(storageValue = "oss_url"),
    COZE_FILE_ID(storageValue = "coze_file_id");

    val displayName: String
        get() = when (this) {
            OSS_URL -> "OSS URL"
            COZE_FILE_ID -> "Coze file_id"
        }

    companion object {
        val DEFAULT: CozeAttachmentTransferMode = OSS_URL

        /**
         * A null or unrecognised stored value falls back to DEFAULT, OSS_URL, instead of failing.
         */
        fun fromStorage(value: String?): CozeAttachmentTransferMode = entries.firstOrNull { it.storageValue == value }
            ?: DEFAULT
    }
}
