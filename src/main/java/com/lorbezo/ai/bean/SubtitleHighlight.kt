/*
 * Serializable highlight with background and text colors as nullable strings, both null by
 * default.
 */
package com.lorbezo.ai.bean

import java.io.Serializable

data class SubtitleHighlight(
    val backgroundColor: String? = null,
    val textColor: String? = null
) : Serializable
