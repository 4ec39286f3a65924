/*
 * Pairs an Int status code with a non-null reason string.
 */
package com.lorbezo.ai.bean

data class CheckRecordResult(
    val status: Int,
    val reason: String
)
