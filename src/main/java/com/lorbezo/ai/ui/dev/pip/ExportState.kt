/*
 * Holds the export states as a sealed hierarchy; a Running state built without a percent gets -1.
 */
package com.lorbezo.ai.ui.dev.pip

import java.io.File

/** 导出状态 */
sealed class ExportState {
    data class Failed(val message: String) : ExportState()
    object Idle : ExportState()

    /** 正在导出：阶段描述 + 百分比进度(默认 -1) */
    data class Running(val phase: String, val percent: Int = -1) : ExportState()

    data class Success(val file: File, val savedToGallery: Boolean) : ExportState()
}
