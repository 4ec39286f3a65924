package com.lorbezo.ai.ui.aichat

import kotlinx.coroutines.flow.FlowCollector

// Requests older messages while the user is scrolling near the top of the list.
internal class LoadOlderOnScrollCollector(
    private val viewModel: AiChatViewModel
) : FlowCollector<Pair<Boolean, Int>> {
    override suspend fun emit(value: Pair<Boolean, Int>) {
        val (isScrolling, firstVisibleItemIndex) = value
        // Loads only while scrolling with one of the first three items (index 0..2) visible.
        if (isScrolling && firstVisibleItemIndex <= 2) {
            viewModel.loadOlderMessages()
        }
    }
}
