/*
 * Renders an add-attachment card as a lazy-list item whose click runs the captured add-file
 * callback.
 */
package com.lorbezo.ai.ui.aichat.component

import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

private class PendingFileRowAddItem(
    private val onAddFileClick: () -> Unit,
) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        // The modifier fixes the card at 110 by 98 dp, the same for every invocation.
        AddAttachmentCard(
            onClick = onAddFileClick,
            modifier = Modifier
                .width(110.dp)
                .height(98.dp),
        )
    }
}
