package com.lorbezo.ai.ui.record.component

/**
 * 字幕管理界面的空操作
 */
internal val EmptyAction: () -> Unit = {}
