/*
 * Pairs an attachment kind with its URI string, plus an optional display name and MIME type.
 */
package com.lorbezo.ai.service.cozeagent

data class CozeAttachment(
    val kind: Kind,
    val uriString: String,
    val displayName: String? = null,
    val mimeType: String? = null,
) {
    enum class Kind {
        IMAGE,
        FILE,
        AUDIO,
    }
}
