/*
 * Describes a styled text run with optional highlight and emphasis; every field defaults to null.
 */
package com.lorbezo.ai.bean

import java.io.Serializable

data class SubtitleLayerStyle(
    val text: String? = null,
    val highlight: SubtitleHighlight? = null,
    val emphasis: SubtitleEmphasis? = null
) : Serializable
