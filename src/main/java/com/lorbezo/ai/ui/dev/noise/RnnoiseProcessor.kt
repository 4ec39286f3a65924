/*
 * Wraps a native RNNoise state behind NoiseProcessor and keeps only its handle. init creates the
 * state, processFrame uses it and release destroys it, and a zero handle means there is no state.
 */
package com.lorbezo.ai.ui.dev.noise

import android.content.Context

/**
 * RNNoise 降噪器：基于 [Rnnoise] 的 native DenoiseState，固定 480 采样点 / 帧。
 * 返回值为该帧的 VAD 概率。
 */
class RnnoiseProcessor : NoiseProcessor {

    /** native 句柄，0 表示未初始化或已释放。 */
    private var handle: Long = 0L

    override val expectedFrameSize: Int = Rnnoise.FRAME_SIZE

    override suspend fun init(context: Context): Result<Unit> = runCatching {
        if (!Rnnoise.isAvailable) {
            throw IllegalStateException("RNNoise native 库未集成")
        }
        val h = Rnnoise.nativeCreate()
        if (h == 0L) throw IllegalStateException("RNNoise 创建失败")
        handle = h
    }

    /**
     * With no handle, the input is copied unchanged and 0 is returned. The output array must be at
     * least input.size long, or arraycopy throws.
     */
    override fun processFrame(input: FloatArray, output: FloatArray): Float {
        val h = handle
        if (h == 0L) {
            // 未初始化或已释放：直通
            System.arraycopy(input, 0, output, 0, input.size)
            return 0f
        }
        return Rnnoise.nativeProcessFrame(h, input, output)
    }

    override fun release() {
        val h = handle
        // Clearing the handle before destroying it makes a second release do nothing. Any failure
        // from the native destroy is discarded by runCatching.
        handle = 0L
        if (h != 0L) runCatching { Rnnoise.nativeDestroy(h) }
    }
}
