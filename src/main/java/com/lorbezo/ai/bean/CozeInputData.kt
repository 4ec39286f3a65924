/*
 * Groups a mutable subtitle list, a style id and card display time.
 */
package com.lorbezo.ai.bean

data class CozeInputData(
    val subtitles: MutableList<UploadSubtitleInfo>,
    val style_id: Int,
    val card_display_time: Long
)
