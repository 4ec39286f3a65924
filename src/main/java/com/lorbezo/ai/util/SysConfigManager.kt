/*
 * Publishes two agent flags as read-only state flows. resetForAppLaunch sets them to disabled and
 * forbidden. applyRemoteConfig saves the config as JSON under "sys_config_info" and sets both
 * flags from it.
 */
package com.lorbezo.ai.util

import com.google.gson.Gson
import com.lorbezo.ai.bean.SysConfigInfo
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

object SysConfigManager {

    private val _agentFeaturesEnabled = MutableStateFlow(false)
    val agentFeaturesEnabled: StateFlow<Boolean> = _agentFeaturesEnabled.asStateFlow()

    private val _agentForbidden = MutableStateFlow(true)
    val agentForbidden: StateFlow<Boolean> = _agentForbidden.asStateFlow()

    fun resetForAppLaunch() {
        _agentFeaturesEnabled.value = false
        _agentForbidden.value = true
    }

    fun applyRemoteConfig(config: SysConfigInfo) {
        MMKVUtils.put("sys_config_info", Gson().toJson(config))
        _agentFeaturesEnabled.value = config.agentSwitch == 1
        // Agents count as forbidden unless the value is exactly 0, so a missing value also forbids
        // them.
        _agentForbidden.value = config.agentForbidden == null ||
            config.agentForbidden != 0
    }
}
