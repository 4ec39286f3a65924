/*
 * Request payload whose id and scriptId default to null and forceGenerate to zero.
 */
package com.lorbezo.ai.ui.digital.speach

data class GenerateVideoRequest(
    val audioId: String,
    val mediaUrl: String,
    val text: String,
    val id: Int? = null,
    val scriptId: Int? = null,
    val forceGenerate: Int = 0
)
