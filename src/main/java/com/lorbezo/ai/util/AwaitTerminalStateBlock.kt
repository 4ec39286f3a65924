/*
 * Suspends until the flow holds a Success or Error state and returns it, immediately if one is
 * current.
 */
package com.lorbezo.ai.util

import com.lorbezo.ai.network.UiState

import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.first

internal suspend fun awaitTerminalStateBlock(flow: StateFlow<UiState<*>>): UiState<*> =
    flow.filter { it is UiState.Success || it is UiState.Error }.first()
