package com.lorbezo.ai.ui.dev.pip

import androidx.compose.runtime.MutableState

/** 把选项行回传的 PipConfig 写回 [config]。 */
internal fun pipConfigSetter5(config: MutableState<PipConfig>): (PipConfig) -> Unit = { config.value = it }
