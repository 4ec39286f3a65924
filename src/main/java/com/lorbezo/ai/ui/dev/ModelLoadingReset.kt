package com.lorbezo.ai.ui.dev

// Fresh state that only shows the model loading message.
internal object ModelLoadingReset : (ModeUiState) -> ModeUiState {
    /**
     * Ignores the old state, so every other field returns to its default.
     */
    override fun invoke(state: ModeUiState): ModeUiState {
        return ModeUiState(unsupportedReason = "DeepFilterNet 模型加载中…")
    }
}
