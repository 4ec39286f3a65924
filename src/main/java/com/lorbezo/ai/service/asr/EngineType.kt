/*
 * Lists the engine providers, each with the string stored and matched for it.
 */
package com.lorbezo.ai.service.asr

/**
 * 引擎类型枚举
 */
enum class EngineType(val value: String) {
    VOLCANO("HS"),
    MICROSOFT("microsoft"),
    TENCENT("tencent"),
    MINMAX("MiniMax"),
    BAIDU("baidu"),
    ALIYUN("aliyun");

    companion object {
        /**
         * 根据字符串值获取枚举类型
         */
        fun fromValue(value: String): EngineType {
            // Exact, case-sensitive match; unknown strings fall back to VOLCANO.
            return values().find { it.value == value } ?: VOLCANO
        }
    }
}
