/*
 * Holds a message's role, content and content type; type and metaData may be null.
 */
package com.lorbezo.ai.service.cozeagent

data class CozeMessage(
    val role: String,
    val content: String,
    val contentType: String,
    val type: String? = null,
    val metaData: Map<String, String>? = null,
)
