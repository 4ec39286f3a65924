package com.lorbezo.ai.ui.record.component

import com.lorbezo.ai.bean.ClipsInfo
import com.lorbezo.ai.bean.SubtitleInfo

/**
 * 代表PipManager组件的回调接口。
 */
interface PipManagerCallback {
    /**
     * 当用户点击折叠按钮时调用
     */
    fun onCollapseClicked()

    /**
     * 当用户从PipManager点击添加按钮时调用
     * @param startMs 子片段的开始时间（相对于视频）
     * @param endMs 子片段的结束时间（相对于视频）
     */
    fun onAddPipClicked(startMs: Long, endMs: Long, selectedSubtitles: List<SubtitleInfo>)

    /**
     * 当用户点击在编辑区域的画中画上的删除按钮时调用
     * @param clip 要删除的ClipsInfo对象
     */
    fun onDeleteClip(clip: ClipsInfo)

    /**
     * 当用户通过进度条拖动画中画的时间指示器时调用
     * @param timeMs 拖动到的画中画内的时间（相对于视频）
     */
    fun onSeekTo(timeMs: Long)

    /**
     * 当用户通过播放/暂停按钮播放或暂停画中画时调用
     * @param isPlaying 是否应该播放画中画
     */
    fun onPlayPauseClicked(isPlaying: Boolean)

    /**
     * 当用户点击或滑动到列表中的某一行时调用
     * @param index 该行在未删除字幕列表中的位置
     */
    fun onItemClick(index: Int)
}
