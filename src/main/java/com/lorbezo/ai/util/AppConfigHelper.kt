package com.lorbezo.ai.util

import android.content.Context
import com.google.gson.Gson
import com.lorbezo.ai.bean.SysConfigInfo

/**
 * 读取系统配置（promotion/index/sysInfo，由 SysConfigManager 存入 MMKV）中的业务提示文案。
 */
object AppConfigHelper {

    /**
     * 返回 key 对应的业务提示。配置未下发、该项为空白或配置无法解析时返回 null，调用方使用自己的文案。
     */
    fun getBusinessHintValue(context: Context, key: String): String? {
        val json = MMKVUtils.getString(Constants.SYS_CONFIG_INFO)
        if (json.isBlank()) return null
        val config = runCatching { Gson().fromJson(json, SysConfigInfo::class.java) }.getOrNull()
            ?: return null
        return config.businessHints?.get(key)?.takeIf { it.isNotBlank() }
    }
}
