/*
 * Bundles a VideoAutoSaveConfig with the customerCategoryLocked flag as one immutable value.
 */
package com.lorbezo.ai.ui.mine

data class RemoteVideoAutoSaveConfig(
    val config: VideoAutoSaveConfig,
    val customerCategoryLocked: Boolean,
)
