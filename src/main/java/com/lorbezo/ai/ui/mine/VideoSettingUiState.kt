/*
 * Screen state for both auto-save toggles, their lock, and whether a sync is running.
 */
package com.lorbezo.ai.ui.mine

data class VideoSettingUiState(
    val recordVideoAutoSave: Boolean = false,
    val composeVideoAutoSave: Boolean = false,
    val autoSaveLocked: Boolean = false,
    val isSyncing: Boolean = false
)
