/*
 * Models one clip's time span, type, optional PagInfo and media list, with Gson mapping snake_case
 * keys; helper getters read only the first media entry.
 */
package com.lorbezo.ai.bean

import com.google.gson.annotations.SerializedName

import java.io.Serializable

/**
 * clips 列表中的元素
 */
data class ClipsInfo(
    @SerializedName("start_time") var startTime: Long = 0L,
    @SerializedName("end_time") var endTime: Long = 0L,
    @SerializedName("type") var type: String = TYPE_PIP, // 素材/功能类型
    @SerializedName("pagInfo") var pagInfo: PagInfo? = null,
    @SerializedName("medias") var medias: List<MediaInfo> = emptyList()
) : Serializable {
    /**
     * Clamped at zero, so end 1000 with start 1500 gives 0, not -500.
     */
    val durationMs: Long
        get() = (endTime - startTime).coerceAtLeast(0L)

    fun firstMedia(): MediaInfo? = medias.firstOrNull()

    val mediaUrl: String
        get() = firstMedia()?.url.orEmpty()

    fun isVideo(): Boolean = firstMedia()?.type == "video"
    companion object {
        const val TYPE_PIP = "pip"
    }
}
