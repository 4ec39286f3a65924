package com.lorbezo.ai.service.asr

/**
 * Every callback receives its payload as a String; only onSynthesisCompleted has a default body,
 * so implementers may omit it.
 */
interface ASREngineListener {
    /**
     * ASR引擎开始
     */
    fun onEngineStart(data: String)

    /**
     * ASR引擎中间结果 --录音中
     */
    fun onPartialResult(date: String)

    /**
     * ASR引擎最终结果 --转文字
     */
    fun onFinalResult(data: String)

    /**
     * ASR引擎音量
     */
    fun onVolumeLevel(date: String)

    /**
     * ASR引擎错误
     */
    fun onEngineError(data: String)

    /**
     * ASR引擎停止录音
     */
    fun onEngineStop(data: String)

    /**
     * ASR原始录音合成完成回调
     * @param audioFilePath 合成的音频文件路径
     */
    fun onSynthesisCompleted(audioFilePath: String) {}
}
