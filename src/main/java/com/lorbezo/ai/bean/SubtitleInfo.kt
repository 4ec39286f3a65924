/*
 * Holds one subtitle entry spanning start_time to end_time, with its text, optional layered and
 * styled contents, and editing flags such as selection and deletion.
 */
package com.lorbezo.ai.bean

import java.io.Serializable

/**
 * text, start_time, end_time and pag_name have no defaults and must be passed; type defaults to 0,
 * not null.
 */
data class SubtitleInfo(
    var contents: List<String>? = null,
    var layerContents: List<SubtitleLayerContent>? = null,
    var type: Int? = 0,
    var style: String? = null,
    var text: String?,
    val start_time: Long,
    val end_time: Long,
    var pag_name:String?,
    //是否套用了字幕样式
    var isStyle: Boolean = false,
    //是否选择文本
    var isSelected: Boolean = false,
    var isDeleted: Boolean = false,
    var originalText: String? = null,
    var pag_type:Int? = null
):Serializable
