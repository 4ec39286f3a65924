package com.lorbezo.ai.ui.dev.noise

/**
 * RNNoise（开源 RNN 降噪）的 native 方法定义。
 *
 * RNNoise 工作在 48kHz 单声道、固定帧长 480（10ms）。
 * 类加载时尝试加载 `rnnoise_jni`，失败时静默记为不可用。
 */
object Rnnoise {
    /** RNNoise 原生采样率固定值。 */
    const val SAMPLE_RATE: Int = 48000

    /** RNNoise 单帧大小（采样点数）。10ms @ 48kHz = 480。 */
    const val FRAME_SIZE: Int = 480

    /** 是否成功加载 native so。 */
    val isAvailable: Boolean = try {
        // Catching Throwable includes UnsatisfiedLinkError, so a missing rnnoise_jni library
        // yields false instead of crashing. The external functions below need the library loaded.
        System.loadLibrary("rnnoise_jni")
        true
    } catch (t: Throwable) {
        false
    }

    /**
     * 创建 DenoiseState。
     * @return native 句柄。
     */
    external fun nativeCreate(): Long

    /** 释放 DenoiseState。 */
    external fun nativeDestroy(handle: Long)

    /**
     * 对单帧做降噪。
     * @param handle nativeCreate 返回句柄。
     * @param input  单帧 PCM 浮点输入。
     * @param output 单帧输出缓冲。
     * @return 该帧的指标值。
     */
    external fun nativeProcessFrame(handle: Long, input: FloatArray, output: FloatArray): Float

    external fun nativeFrameSize(): Int
}
