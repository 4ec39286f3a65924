/*
 * Renders a markdown string into a platform TextView hosted in Compose, using a Markwon renderer
 * with table, strikethrough, task list, linkify and HTML plugins. The factory builds the view and
 * attaches its listeners; each later update reapplies the text colour and the markdown, or the
 * placeholder when the markdown is blank. The touch listener writes the latest touch coordinates
 * into an array shared with the long-click listener, which reports them as an Offset to the
 * current callback.
 */
package com.lorbezo.ai.ui.aichat.component.message

import android.widget.TextView
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView
import io.noties.markwon.Markwon
import io.noties.markwon.ext.strikethrough.StrikethroughPlugin
import io.noties.markwon.ext.tables.TablePlugin
import io.noties.markwon.ext.tasklist.TaskListPlugin
import io.noties.markwon.html.HtmlPlugin
import io.noties.markwon.linkify.LinkifyPlugin

@Composable
fun AiChatMarkdownMessage(
    markdown: String,
    textColor: Color,
    modifier: Modifier = Modifier,
    placeholder: String = "",
    onLongClick: ((Offset) -> Unit)? = null
) {
    val context = LocalContext.current
    // Rebuilt only when the context changes, so recompositions reuse one configured renderer.
    val markwon = remember(context) {
        Markwon.builder(context)
            .usePlugin(TablePlugin.create(context))
            .usePlugin(StrikethroughPlugin.create())
            .usePlugin(TaskListPlugin.create(context))
            .usePlugin(LinkifyPlugin.create())
            .usePlugin(HtmlPlugin.create())
            .build()
    }
    // The factory lambda runs once, so its long-click listener reads this state holder to reach
    // the newest callback rather than the one captured at creation.
    val currentOnLongClick = rememberUpdatedState(onLongClick)

    AndroidView(
        modifier = modifier,
        factory = { viewContext ->
            TextView(viewContext).apply {
                textSize = 16f
                setLineSpacing(0f, 1.2f)
                // Remembers the last touch point so a long click can report where it happened.
                val lastTouchPosition = floatArrayOf(0f, 0f)
                // Returning false leaves the event unconsumed, so the TextView's own click,
                // long-click and link handling still runs.
                setOnTouchListener { _, event ->
                    lastTouchPosition[0] = event.x
                    lastTouchPosition[1] = event.y
                    false
                }
                // The long click is consumed only when a callback exists; with null it returns
                // false and the view's default handling proceeds.
                setOnLongClickListener {
                    val callback = currentOnLongClick.value
                    if (callback != null) {
                        callback(Offset(lastTouchPosition[0], lastTouchPosition[1]))
                        true
                    } else {
                        false
                    }
                }
            }
        },
        update = { textView ->
            textView.setTextColor(textColor.toArgb())
            markwon.setMarkdown(textView, markdown.ifBlank { placeholder })
        }
    )
}
