/*
 * Pairs one layer's text with its list of styled runs; both default to null.
 */
package com.lorbezo.ai.bean

import java.io.Serializable

data class SubtitleLayerContent(
    val text: String? = null,
    val styles: List<SubtitleLayerStyle>? = null
) : Serializable
