/*
 * Calls the view model's refreshCurrentAccount on every ON_RESUME event and ignores all other
 * lifecycle events.
 */
package com.lorbezo.ai.ui.aichat

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

internal class AccountResumeObserver(
    private val viewModel: AiChatViewModel
) : LifecycleEventObserver {
    override fun onStateChanged(owner: LifecycleOwner, event: Lifecycle.Event) {
        if (event == Lifecycle.Event.ON_RESUME) {
            viewModel.refreshCurrentAccount()
        }
    }
}
