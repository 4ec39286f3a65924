/*
 * Identifies an uploaded file by its id; fileName, bytes and createdAt may each be null.
 */
package com.lorbezo.ai.service.cozeagent

data class CozeUploadedFile(
    val id: String,
    val fileName: String? = null,
    val bytes: Long? = null,
    val createdAt: Long? = null,
)
