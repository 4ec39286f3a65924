/*
 * Result carrying a task id and a numeric id, both optional and null by default.
 */
package com.lorbezo.ai.ui.digital.speach

data class GenerateVideoResponse(
    val taskId: String? = null,
    val id: Long? = null
)
