/*
 * Bundles the generation inputs and is visible only inside this module.
 */
package com.lorbezo.ai.ui.digital.speach

internal data class GenerateVideoParams(
    val audioId: String,
    val mediaUrl: String,
    val text: String,
    val scriptId: Int?,
    val estimateMinutes: Long
)
