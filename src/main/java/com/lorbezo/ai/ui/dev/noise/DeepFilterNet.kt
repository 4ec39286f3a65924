package com.lorbezo.ai.ui.dev.noise

/**
 * DeepFilterNet（DeepFilterNet3 ONNX 模型）的 native 元信息。
 *
 * 业务侧唯一接触点是 [com.rikorose.deepfilternet.NativeDeepFilterNet]（见
 * [DeepFilterNetProcessor]）。
 *
 * 算法参数：
 *  - [SAMPLE_RATE]   48000 Hz
 *  - [DEFAULT_FRAME_SIZE] 480 samples（10ms）
 */
object DeepFilterNet {

    const val SAMPLE_RATE: Int = 48000
    const val DEFAULT_FRAME_SIZE: Int = 480

    /** 衰减上限（dB）。 */
    const val DEFAULT_ATTENUATION_LIMIT_DB: Float = 100f

    /**
     * 类加载时判定 [com.rikorose.deepfilternet.NativeDeepFilterNet] 类是否存在。
     */
    val isAvailable: Boolean = try {
        // Catching Throwable also covers linkage errors such as NoClassDefFoundError, so a missing
        // library gives false instead of crashing class init.
        Class.forName("com.rikorose.deepfilternet.NativeDeepFilterNet")
        true
    } catch (t: Throwable) {
        false
    }
}
