package com.lorbezo.ai.ui.record.component

/**
 * 背景音乐管理回调接口
 */
interface MusicManagerCallback {
    fun onMusicSelected(fileName: String)
    fun onVolumeChanged(volume: Float) // Callback for volume change
    fun onMusicSwitchChanged(enabled: Boolean) // Callback for music switch change
    /**
     * Empty default body, so implementers may skip it; the other three are required.
     */
    fun onExpandChanged(isExpanded: Boolean) {} // 展开/收起状态变化回调（可选）
}
