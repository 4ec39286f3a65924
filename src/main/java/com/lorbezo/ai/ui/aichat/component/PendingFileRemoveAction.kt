/*
 * Binds one pending file to the remove callback; invoking it passes that file's id.
 */
package com.lorbezo.ai.ui.aichat.component

import com.lorbezo.ai.ui.aichat.AiChatPendingFile

private class PendingFileRemoveAction(
    private val onRemoveFile: (String) -> Unit,
    private val file: AiChatPendingFile,
) : () -> Unit {
    override fun invoke() {
        onRemoveFile(file.id)
    }
}
