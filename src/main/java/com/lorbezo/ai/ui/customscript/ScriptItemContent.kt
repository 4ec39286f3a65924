/*
 * Renders one row of a lazy script list by index. The row shows as selected when its id is in
 * selectedIds, and small action objects bind the toggle, edit and shoot callbacks to that row's
 * script.
 */
package com.lorbezo.ai.ui.customscript

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.lorbezo.ai.bean.ScriptBean

class ScriptItemContent(
    private val items: List<ScriptBean>,
    private val isManageMode: Boolean,
    private val selectedIds: Set<Int>,
    private val onToggleItem: (Int) -> Unit,
    private val onEditScriptClick: (ScriptBean) -> Unit,
    private val onShootClick: (ScriptBean) -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Throws if the index is outside items.
        val item = items[index]
        ScriptItemRow(
            script = item,
            isManageMode = isManageMode,
            selected = selectedIds.contains(item.id),
            onToggle = ScriptToggleAction(onToggleItem, item),
            onEditClick = ScriptEditAction(onEditScriptClick, item),
            onShootClick = ScriptShootAction(onShootClick, item)
        )
    }
}
