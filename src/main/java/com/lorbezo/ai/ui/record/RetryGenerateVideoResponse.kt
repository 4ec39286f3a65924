/*
 * Retry response data; either field may be missing and defaults to null.
 */
package com.lorbezo.ai.ui.record

data class RetryGenerateVideoResponse (
    val taskId: String? =null,
    val id: Long? =null
)
