package com.lorbezo.ai.ui.dev

import android.app.Activity

/**
 * 测试页列表里的一个条目。
 * - [action] 非空：点击后执行自定义动作（如切换 AI 会话服务）
 * - 否则 [target] 非空：点击后直接 startActivity
 */
data class DevEntry(
    val title: String,
    val target: Class<out Activity>? = null,
    val action: (() -> Unit)? = null,
)
