/*
 * Bundles a task's UI mode with its progress, error text, regenerate flag and source type.
 */
package com.lorbezo.ai.ui.record.adapter

data class RunningHubTaskUiState(
    val mode: Int,
    val progress: Int = 0,
    val errorMessage: String? = null,
    val canRegenerate: Int = 0,
    val digitalHumanSourceType: Int? = null
) {
    /**
     * Named values for comparing against mode and digitalHumanSourceType.
     */
    companion object {
        const val MODE_NORMAL = 0
        const val MODE_RUNNING = 1
        const val MODE_FAILED = 2

        const val SOURCE_TYPE_IMAGE = 0
    }
}
