/*
 * Lists the two pending navigation targets, ToRecord and ToManage.
 */
package com.lorbezo.ai.ui.customscript

// 待执行的跳转类型
internal enum class PendingNavigation {
    ToRecord, ToManage,
}
