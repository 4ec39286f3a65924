/*
 * Pairs an optional numeric code with a required, non-null message.
 */
package com.lorbezo.ai.ui.digital.speach

data class GenerateVideoError(
    val code: Int?,
    val message: String
)
