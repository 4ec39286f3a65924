/*
 * Shows the chat screen by passing the status bar padding and an activity-scoped AiChatViewModel
 * to AiChatScreen.
 */
package com.lorbezo.ai.ui.aichat

import androidx.activity.viewModels
import com.lorbezo.ai.base.BaseComposeActivity

class AiChatActivity : BaseComposeActivity() {

    private val viewModel: AiChatViewModel by viewModels()

    override fun setComposeContent() {
        setComposeContent {
            AiChatScreen(
                getStatusBarPadding(),
                viewModel
            )
        }
    }
}
