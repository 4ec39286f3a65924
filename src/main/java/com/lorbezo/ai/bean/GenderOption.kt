/*
 * Pairs a nullable id with nullable text to show for it.
 */
package com.lorbezo.ai.bean

data class GenderOption(
    val id: String?,
    val showText: String?
)
