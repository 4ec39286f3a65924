package com.lorbezo.ai.ui.dev.noise

/**
 * 噪音抑制/处理模式。
 *
 * - [NONE]              直接用 MIC 源录制，不做任何处理。
 * - [SYSTEM]            系统原生方案，开启 AEC/NS/AGC。
 * - [RNNOISE]           RNNoise（Xiph.org 开源 RNN），48kHz / 480 帧，由本地 JNI 调用。
 * - [DEEPFILTERNET]     DeepFilterNet（DeepFilterNet3 ONNX 模型），
 *                       详见 [com.lorbezo.ai.ui.dev.noise.DeepFilterNet]。
 */
enum class NoiseMode(val title: String, val desc: String) {
    NONE(
        title = "不降噪（原始 PCM）",
        desc = "AudioSource.MIC，48kHz / 16-bit / 单声道，直接写入 WAV，无任何处理。",
    ),
    SYSTEM(
        title = "系统原生方案降噪",
        desc = "AudioSource.VOICE_COMMUNICATION + NoiseSuppressor + AGC + AEC，依赖厂商实现，效果与机型相关。",
    ),
    /**
     * RNNOISE and DEEPFILTERNET both nominally use 480-sample frames at 48 kHz, matching
     * Rnnoise.FRAME_SIZE and DeepFilterNet.DEFAULT_FRAME_SIZE.
     */
    RNNOISE(
        title = "RNNoise（开源 RNN）",
        desc = "Xiph.org RNN 神经网络降噪，48kHz / 10ms 帧 / 480 采样点；需集成 librnnoise_jni.so。",
    ),
    DEEPFILTERNET(
        title = "DeepFilterNet（深度滤波）",
        desc = "DeepFilterNet3 ONNX 推理，效果业界顶级；通过 Maven 依赖 io.github.kaleyravideo:android-deepfilternet 集成，首次启动时模型异步加载 (~8MB)。",
    ),
}
