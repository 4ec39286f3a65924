/*
 * Pairs a title flag with nullable start and end integers.
 */
package com.lorbezo.ai.ui.cover

internal data class CoverTitleField(
    val isTitle: Boolean,
    val start: Int?,
    val end: Int?
)
