/*
 * Keeps only image URI strings that no existing pending image already holds.
 */
package com.lorbezo.ai.ui.aichat

private class AddPendingImagesFilter(
    private val existing: List<AiChatPendingImage>
) : (String) -> Boolean {
    override fun invoke(candidate: String): Boolean = existing.none { it.uriString == candidate }
}
