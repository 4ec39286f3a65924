/*
 * Stateless function mapping each pending file to its id.
 */
package com.lorbezo.ai.ui.aichat.component

import com.lorbezo.ai.ui.aichat.AiChatPendingFile

private object PendingFileIdSelector : (AiChatPendingFile) -> Any {
    override fun invoke(it: AiChatPendingFile): Any = it.id
}
