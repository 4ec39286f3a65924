/*
 * Row content for the play button. While isPlaying is true it shows a stop icon and the stop
 * label, otherwise a play icon and the listen label, with a 6 dp gap between icon and text.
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

internal class ModeCardPlayButtonContent(
    private val isPlaying: Boolean,
) {
    @Composable
    operator fun RowScope.invoke() {
        Icon(
            imageVector = if (isPlaying) Icons.Filled.Stop else Icons.Filled.PlayArrow,
            contentDescription = null,
        )
        Spacer(Modifier.size(6.dp))
        Text(text = if (isPlaying) "停止播放" else "试听")
    }
}
