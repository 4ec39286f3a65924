package com.lorbezo.ai.jsbridge.player

/**
 * 播放器状态回调接口
 */
interface PlayerStateCallback {
    /**
     * 播放器准备就绪
     */
    fun onPlayerReady()
    
    /**
     * 开始播放
     */
    fun onPlay()
    
    /**
     * 暂停播放
     */
    fun onPause()
    
    /**
     * 时间更新
     * @param current 当前时间
     * @param total 总时长
     */
    fun onTimeUpdate(current: Long, total: Long)
    
    /**
     * 播放结束
     */
    fun onEnded()
    
    /**
     * 播放错误
     * @param error 错误信息
     */
    fun onError(error: String)
    
    /**
     * 播放器销毁
     */
    fun onDestroy()

    /**
     * 请求跳转到指定时间
     * @param seekTime 目标时间
     */
    fun onSeekRequested(seekTime: Double) {}
}
