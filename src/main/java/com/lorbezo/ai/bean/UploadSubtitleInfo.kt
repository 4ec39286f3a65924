/*
 * A smaller subtitle entry with contents, text and time range; only contents has a default, and
 * only text is mutable.
 */
package com.lorbezo.ai.bean

import java.io.Serializable

data class UploadSubtitleInfo(
    val contents: List<String>? = null,
    var text: String?,
    val start_time: Long,
    val end_time: Long
):Serializable
