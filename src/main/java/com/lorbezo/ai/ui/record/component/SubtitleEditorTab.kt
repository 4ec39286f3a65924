/*
 * Lists the subtitle editor's three tabs, each with its display label.
 */
package com.lorbezo.ai.ui.record.component

internal enum class SubtitleEditorTab(val label: String) {
    EDIT("编辑"),
    SPLIT("拆分"),
    MERGE("合并")
}
