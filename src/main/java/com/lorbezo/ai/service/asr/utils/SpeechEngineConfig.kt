/*
 * Persists the chosen speech engine in the MMKV store "speech_config" under one key and reads it
 * back as an EngineType. Writes always store the enum's value string, and reads map an absent or
 * unrecognized value to VOLCANO, so the getters never return null. MMKV must already be
 * initialized before any method here runs, and each engine check re-reads the store on every call.
 */
package com.lorbezo.ai.service.asr.utils

import com.lorbezo.ai.service.asr.EngineType
import com.tencent.mmkv.MMKV

object SpeechEngineConfig {

    private const val SPEECH_ENGINE_KEY = "speech_engine_type"

    /**
     * 获取当前选择的语音引擎类型
     */
    fun getCurrentEngineType(): EngineType {
        val mmkv = MMKV.mmkvWithID("speech_config")
        val typeValue = mmkv.decodeString(SPEECH_ENGINE_KEY, EngineType.VOLCANO.value)
        // decodeString is nullable, hence the second fallback to VOLCANO.
        return EngineType.fromValue(typeValue ?: EngineType.VOLCANO.value)
    }

    /**
     * 设置当前选择的语音引擎类型
     */
    fun setEngineType(engineType: EngineType) {
        MMKV.mmkvWithID("speech_config").encode(SPEECH_ENGINE_KEY, engineType.value)
    }

    /**
     * 设置当前选择的语音引擎类型（字符串方式）
     */
    fun setEngineType(engineType: String) {
        // Normalizes the input first, so an unknown string is saved as VOLCANO's value rather than
        // as given.
        val type = EngineType.fromValue(engineType)
        MMKV.mmkvWithID("speech_config").encode(SPEECH_ENGINE_KEY, type.value)
    }

    /**
     * 判断当前是否使用火山引擎
     */
    fun isVolcanoEngine(): Boolean {
        return getCurrentEngineType() == EngineType.VOLCANO
    }

    /**
     * 判断当前是否使用腾讯引擎
     */
    fun isTencentEngine(): Boolean {
        return getCurrentEngineType() == EngineType.TENCENT
    }

    /**
     * 判断当前是否使用微软引擎
     */
    fun isMicrosoftEngine(): Boolean {
        return getCurrentEngineType() == EngineType.MICROSOFT
    }

    /**
     * 获取火山引擎名称
     */
    fun getVolcanoEngineType(): String = EngineType.VOLCANO.value

    /**
     * 获取腾讯引擎名称
     */
    fun getTencentEngineType(): String = EngineType.TENCENT.value

    /**
     * 获取微软引擎名称
     */
    fun getMicrosoftEngineType(): String = EngineType.MICROSOFT.value
}
