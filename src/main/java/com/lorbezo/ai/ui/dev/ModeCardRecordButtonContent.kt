/*
 * Row content for the record button. While isRecording is true it shows a stop icon and the stop
 * label, otherwise a play icon and the start-recording label, separated by a 6 dp spacer.
 */
package com.lorbezo.ai.ui.dev

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class ModeCardRecordButtonContent(
    private val isRecording: Boolean,
) {
    @Composable
    operator fun RowScope.invoke() {
        Icon(
            imageVector = if (isRecording) Icons.Filled.Stop else Icons.Filled.PlayArrow,
            contentDescription = null,
        )
        Spacer(Modifier.size(6.dp))
        Text(text = if (isRecording) "停止" else "开始录音")
    }
}
