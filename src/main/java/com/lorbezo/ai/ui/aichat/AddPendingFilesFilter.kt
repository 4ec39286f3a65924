/*
 * Keeps only candidate files whose uriString matches no file already in the existing list.
 */
package com.lorbezo.ai.ui.aichat

private class AddPendingFilesFilter(
    private val existing: List<AiChatPendingFile>
) : (AiChatPendingFile) -> Boolean {
    override fun invoke(candidate: AiChatPendingFile): Boolean = existing.none { it.uriString == candidate.uriString }
}
