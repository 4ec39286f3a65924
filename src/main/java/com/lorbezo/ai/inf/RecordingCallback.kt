package com.lorbezo.ai.inf

/**
 * 录音回调接口，用于传递录音状态和结果
 */
interface RecordingCallback {
    /**
     * 录音开始回调
     */
    fun onRecordingStarted()
    
    /**
     * 录音停止回调，包含音频文件路径
     * @param filePath 录音文件的路径
     */
    fun onRecordingStopped(filePath: String)
    
    /**
     * 录音错误回调
     * @param message 错误信息
     */
    fun onError(message: String)
}
