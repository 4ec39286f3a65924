package com.lorbezo.ai.ui.customscript

// 待执行的跳转类型
private enum class PendingNavigation {
    /**
     * Private to this file, so no other file can name these values.
     */
    ToRecord, ToManage,
}
