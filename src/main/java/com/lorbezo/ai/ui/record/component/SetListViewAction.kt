/*
 * Switches the shared view state to the list view by setting it to "list".
 */
package com.lorbezo.ai.ui.record.component

import androidx.compose.runtime.MutableState

internal class SetListViewAction(
    private val currentView: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        currentView.value = "list"
    }
}
