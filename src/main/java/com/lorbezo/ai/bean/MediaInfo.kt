/*
 * Serializable media entry whose properties Gson maps to snake_case JSON keys, with the trim start
 * and end held in milliseconds.
 */
package com.lorbezo.ai.bean

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class MediaInfo(
    @SerializedName("type") var type: String? = null,
    @SerializedName("url") var url: String? = null,
    @SerializedName("trim_start_ms") var trimStartMs: Long = 0L,
    @SerializedName("trim_end_ms") var trimEndMs: Long = 0L
) : Serializable {
    /**
     * Constants to compare against the type property; the class itself does not check that type
     * matches one of them.
     */
    companion object {
        const val TYPE_VIDEO = "video"
        const val TYPE_IMAGE = "image"
    }
}
