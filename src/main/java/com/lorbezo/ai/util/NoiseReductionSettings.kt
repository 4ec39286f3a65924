/*
 * Reads and writes the noise-reduction flag through MMKVUtils under one key; a key that was never
 * set reads as false.
 */
package com.lorbezo.ai.util

/** 降噪开关设置 */
object NoiseReductionSettings {

    private const val DEFAULT_ENABLED = false

    fun isEnabled(): Boolean = MMKVUtils.getBoolean("noise_reduction_enabled", DEFAULT_ENABLED)

    fun setEnabled(enabled: Boolean) {
        MMKVUtils.put("noise_reduction_enabled", enabled)
    }
}
