/*
 * Half-open span of microseconds cut from a media timeline.
 */
package com.lorbezo.ai.util.pag

internal data class DeletedRangeUs(
    val startUs: Long,
    val endUs: Long
)
