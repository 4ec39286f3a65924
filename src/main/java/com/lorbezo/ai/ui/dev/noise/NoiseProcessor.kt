package com.lorbezo.ai.ui.dev.noise

import android.content.Context

/**
 * 逐帧音频降噪/处理接口（RNNoise / DeepFilterNet 等）。
 *
 * 实现约定：
 *  - 输入 / 输出长度 = [expectedFrameSize]。
 *  - [processFrame] 可以是原地实现（输入等于输出），也可以使用独立输出缓冲。
 *  - [init] / [release] 可做模型加载、native 句柄创建/销毁。
 */
interface NoiseProcessor {
    /** 期望的帧长（采样点数）。 */
    val expectedFrameSize: Int

    /**
     * 模型 / 库初始化。失败时返回 [Result.failure]。
     */
    suspend fun init(context: Context): Result<Unit>

    /**
     * 处理单帧。input/output 各长度都为 [expectedFrameSize]，允许引用同一个数组（原地处理）。
     * 返回该帧的指标值（可选，不需要时返回 0）。
     */
    fun processFrame(input: FloatArray, output: FloatArray): Float

    /** 释放 native/模型资源；可重复调用。 */
    fun release()
}
