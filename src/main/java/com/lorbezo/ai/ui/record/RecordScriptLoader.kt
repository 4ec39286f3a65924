/*
 * Fills the script text with the saved edited content, falling back to the script's own content,
 * or an empty string if neither exists.
 */
package com.lorbezo.ai.ui.record

import com.lorbezo.ai.dao.ScriptEditContentManager

internal suspend fun loadScriptContent(activity: RecordActivity) {
    val content = ScriptEditContentManager.getEditContent(activity.scriptBean.id) ?: activity.scriptBean.content
    activity.binding.tcqLayout.setText(content ?: "")
}
