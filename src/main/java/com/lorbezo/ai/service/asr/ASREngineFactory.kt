/*
 * Builds ASR engines from an EngineType or an ASRConfig and answers simple questions about each
 * type. Only VOLCANO yields an engine; every other type throws UnsupportedOperationException, so
 * callers passing a type from stored settings must expect that exception. The config overload
 * first creates the engine by type and then pushes the user id and hot words into that new
 * instance before returning it. The description and ASR-support lookups are fixed tables that
 * never build an engine.
 */
package com.lorbezo.ai.service.asr

import com.lorbezo.ai.service.asr.volcano.VolcanoASREngine

/**
 * ASR引擎工厂类
 * 用于创建不同类型的ASR引擎
 */
object ASREngineFactory {

    /**
     * 根据引擎类型创建对应的ASR引擎实例
     * @param type 引擎类型
     * @return ASR引擎实例
     */
    fun createASREngine(type: EngineType = EngineType.VOLCANO): IAiASREngine {
        // The when covers every EngineType with no else branch, so adding an enum constant stops
        // this from compiling until a branch is added here and in the two lookups below.
        return when (type) {
            EngineType.VOLCANO -> VolcanoASREngine()
            EngineType.MICROSOFT -> {
                // 微软ASR引擎暂未实现
                throw UnsupportedOperationException("微软ASR引擎暂未实现")
            }
            EngineType.TENCENT -> {
                // 腾讯ASR引擎暂未实现
                throw UnsupportedOperationException("腾讯ASR引擎暂未实现")
            }
            EngineType.MINMAX -> {
                // MiniMax ASR引擎暂未实现
                throw UnsupportedOperationException("MiniMax ASR引擎暂未实现")
            }
            EngineType.BAIDU -> {
                // 百度ASR引擎暂未实现
                throw UnsupportedOperationException("百度ASR引擎暂未实现")
            }
            EngineType.ALIYUN -> {
                // 阿里云ASR引擎暂未实现
                throw UnsupportedOperationException("阿里云ASR引擎暂未实现")
            }
        }
    }

    /**
     * 根据配置创建ASR引擎实例
     * @param config ASR引擎配置
     * @return ASR引擎实例
     */
    fun createASREngine(config: ASRConfig): IAiASREngine {
        // An unsupported config.type throws here, before any option is applied.
        val engine = createASREngine(config.type)

        // Null fields are skipped and no setter is called for them; e.g. ASRConfig(userId = "u1")
        // sets only the user id and leaves hot words untouched.
        config.userId?.let { engine.setOptionUserId(it) }
        config.hotWords?.let { engine.setHotWords(it) }

        return engine
    }

    /**
     * ASR引擎配置类
     */
    data class ASRConfig(
        val type: EngineType = EngineType.VOLCANO,
        val userId: String? = null,
        val enableAudioSaving: Boolean = false,
        val audioFilePath: String? = null,
        val hotWords: List<String>? = null,
        val hotWordWeight: Int? = 5
    )

    /**
     * 获取引擎类型的描述信息
     * @param type 引擎类型
     * @return 描述信息
     */
    fun getEngineDescription(type: EngineType): String {
        return when (type) {
            EngineType.VOLCANO -> "火山引擎 - 支持TTS和ASR"
            EngineType.MICROSOFT -> "微软引擎 - 支持ASR，TTS功能预留"
            EngineType.TENCENT -> "腾讯云引擎 - 支持ASR，TTS功能预留"
            EngineType.MINMAX -> "MiniMax引擎 - 暂未实现"
            EngineType.BAIDU -> "百度引擎 - 暂未实现"
            EngineType.ALIYUN -> "阿里云引擎 - 暂未实现"
        }
    }

    /**
     * 检查引擎类型是否支持ASR功能
     * @param type 引擎类型
     * @return 是否支持ASR
     */
    fun supportsASR(type: EngineType): Boolean {
        // Answers from a fixed table and does not consult createASREngine.
        return when (type) {
            EngineType.VOLCANO -> true
            EngineType.MICROSOFT -> true
            EngineType.TENCENT -> true
            EngineType.MINMAX -> false
            EngineType.BAIDU -> false
            EngineType.ALIYUN -> false
        }
    }
}
