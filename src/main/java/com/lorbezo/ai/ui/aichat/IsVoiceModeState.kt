package com.lorbezo.ai.ui.aichat

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

// AiChatScreen 语音模式开关的初始状态，默认关闭。
internal fun isVoiceModeState(): MutableState<Boolean> = mutableStateOf(false)
