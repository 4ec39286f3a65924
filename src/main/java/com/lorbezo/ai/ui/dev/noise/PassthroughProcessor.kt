/*
 * Copies each input frame unchanged to the output and reports a metric of 0, with no setup or
 * resources to free.
 */
package com.lorbezo.ai.ui.dev.noise

import android.content.Context

/**
 * 透传实现：作为 DeepFilterNet / RNNoise 不可用时的兜底，输入原样拷贝到输出。
 */
class PassthroughProcessor(val unavailableReason: String? = null) : NoiseProcessor {
    /**
     * The frame length is fixed at 480 samples, matching the RNNoise and default DeepFilterNet
     * frame sizes.
     */
    override val expectedFrameSize: Int = 480

    override suspend fun init(context: Context): Result<Unit> = Result.success(Unit)

    override fun processFrame(input: FloatArray, output: FloatArray): Float {
        System.arraycopy(input, 0, output, 0, input.size)
        return 0f
    }

    override fun release() = Unit
}
