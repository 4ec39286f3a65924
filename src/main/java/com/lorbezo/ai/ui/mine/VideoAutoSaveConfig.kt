/*
 * Immutable pair of auto-save flags for recorded and composed video, both false by default.
 */
package com.lorbezo.ai.ui.mine

data class VideoAutoSaveConfig(
    val recordVideoAutoSave: Boolean = false,
    val composeVideoAutoSave: Boolean = false,
)
