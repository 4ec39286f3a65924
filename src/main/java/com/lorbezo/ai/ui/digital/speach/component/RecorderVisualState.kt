/*
 * Exactly three display states, so an exhaustive when over them needs three branches.
 */
package com.lorbezo.ai.ui.digital.speach.component

/**
 * 录音控件的可视状态：未录制、录制中、已暂停。
 */
enum class RecorderVisualState {
    Idle,
    Recording,
    Paused
}
