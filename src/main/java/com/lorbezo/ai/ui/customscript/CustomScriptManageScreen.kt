/*
 * Shows the user's saved scripts and lets them create, edit, start shooting, or batch-delete
 * scripts. The screen collects two flows from the view model: the script list state and the set of
 * selected ids. It asks the view model to load the scripts when it enters composition. Manage mode
 * is local UI state: turning it on shows checkboxes and a bottom action bar, and turning it off
 * clears the selection held in the view model. Shooting a script serialises it to JSON with Gson
 * and starts RecordActivity with the extra "scriptBean". The list is read only from a
 * UiState.Success whose data is a ResultBean wrapping a ScriptBeanList; any other state shows an
 * empty list.
 */
package com.lorbezo.ai.ui.customscript

import android.content.Intent
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.google.gson.Gson
import com.lorbezo.ai.R
import com.lorbezo.ai.bean.ResultBean
import com.lorbezo.ai.bean.ScriptBean
import com.lorbezo.ai.bean.ScriptBeanList
import com.lorbezo.ai.network.UiState
import com.lorbezo.ai.ui.compose.Toolbar
import com.lorbezo.ai.ui.compose.extensions.clickableNoIndication
import com.lorbezo.ai.ui.record.RecordActivity

@Composable
fun CustomScriptManageScreen(
    viewModel: CustomScriptManageViewModel,
    onBackClick: () -> Unit,
    onNewScriptClick: () -> Unit,
    onEditScriptClick: (ScriptBean) -> Unit
) {
    // Both collected values recompose the screen whenever the view model emits, so the list and
    // the checkboxes stay in step with deletions and selection changes.
    val state by viewModel.scriptListState.collectAsState()
    val selectedIds by viewModel.selectedIds.collectAsState()
    // A plain remember keeps this flag only while the composable stays in composition, so it
    // resets to false when the screen is recreated.
    var isManageMode by remember { mutableStateOf(false) }
    val context = LocalContext.current
    // The Unit key makes the load run once each time the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { viewModel.loadScripts() }

    Column(modifier = Modifier
        .fillMaxSize()
        .background(Color.White)
    ) {
        Toolbar(title = "自定义文案拍摄", onBackClick = onBackClick)

        Column(
            modifier = Modifier
                .weight(1f)
                .background(Color(0xFFF5F6F9))
                .padding(horizontal = 12.dp)
        ) {
            // ── 新建文案 ────────────────────────────────────────────────
            NewScriptCard(onNewScriptClick)

            // ── 我的提词器标题 ──────────────────────────────────────────
            ScriptListHeader(isManageMode) {
                // Clearing on exit means a selection made earlier does not reappear, already
                // checked, the next time manage mode is opened.
                isManageMode = !isManageMode
                if (!isManageMode) viewModel.clearSelection()
            }

            // ── 列表 ────────────────────────────────────────────────────
            ScriptListContent(
                uiState = state,
                isManageMode = isManageMode,
                selectedIds = selectedIds,
                onToggleItem = { viewModel.toggleSelection(it) },
                onEditScriptClick = onEditScriptClick,
                onShootClick = { script ->
                    val intent = Intent(context, RecordActivity::class.java)
                    intent.putExtra("scriptBean", Gson().toJson(script))
                    context.startActivity(intent)
                }
            )
        }

        // ── 底部操作栏 ───────────────────────────────────────────────
        if (isManageMode) {
            val selCount = selectedIds.size
            // Uses the same unwrapping chain as ScriptListContent, so the bar and the list agree;
            // any non-success state leaves currentList null.
            val scriptBean = (state as? UiState.Success)
                ?.data
                ?.let { it as? ResultBean<*> }
                ?.data as? ScriptBeanList
            val currentList = scriptBean?.list
            // The non-empty check keeps "select all" unchecked when the list is empty. For
            // example, 3 items with 3 selected gives true, but 0 items with 0 selected gives
            // false.
            val isAllSel    = currentList != null &&
                    currentList.size == selectedIds.size &&
                    selectedIds.isNotEmpty()
            // The select-all toggle compares counts, not ids. With 3 items and 1 selected, it
            // passes all 3 ids to selectAll; with 3 of 3 selected, it passes an empty list, which
            // deselects everything.
            ManageBottomBar(
                selectedCount = selCount,
                isAllSelected = isAllSel,
                onSelectAll   = {
                    if ((currentList ?: emptyList()).size == selectedIds.size)
                        viewModel.selectAll(emptyList())
                    else
                        viewModel.selectAll((currentList ?: emptyList()).map { it.id })
                },
                onBatchDelete = { viewModel.deleteSelected() }
            )
        }
    }
}

// ─────────────────────────────────────────────────────────────────────────────
// 新建文案卡片
// ─────────────────────────────────────────────────────────────────────────────

@Composable
private fun NewScriptCard(onClick: () -> Unit) {
    // The click modifier sits after the background and before the 43dp inner padding, so the whole
    // white card is tappable but the 12dp top gap above it is not.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 12.dp)
            .background(Color.White, RoundedCornerShape(4.dp))
            .clickableNoIndication(onClick = onClick)
            .padding(vertical = 43.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // A 40dp purple circle, with the add icon scaled to fill it.
        Box(
            modifier = Modifier
                .size(40.dp)
                .background(Color(0xFF7514FF), shape = CircleShape),
            contentAlignment = Alignment.Center
        ) {
            Image(
                painter = painterResource(R.mipmap.icon_add),
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Fit
            )
        }
        Spacer(Modifier.height(12.dp))
        Text(
            text = "新建文案",
            color = Color(0xFF7514FF),
            fontSize = 16.sp,
            fontWeight = FontWeight.Medium
        )
    }
}

// ─────────────────────────────────────────────────────────────────────────────
// 我的提词器标题行
// ─────────────────────────────────────────────────────────────────────────────

@Composable
private fun ScriptListHeader(isManageMode: Boolean, onToggleManage: () -> Unit) {
    // The title group sits on the left and the manage/cancel text on the right, spread by
    // SpaceBetween.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 20.dp, bottom = 12.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(
                modifier = Modifier
                    .width(3.dp)
                    .height(14.dp)
                    .background(Color(0xFF7514FF), RoundedCornerShape(1.5.dp))
            )
            Spacer(Modifier.width(6.dp))
            Text(
                text = "我的提词器",
                color = Color(0xFF111B43),
                fontSize = 16.sp,
                fontWeight = FontWeight.Medium
            )
        }
        // The label reflects the current mode; tapping it calls back to the parent, which flips
        // the mode and may clear the selection.
        Text(
            text = if (isManageMode) "取消" else "管理",
            color = Color(0xFF111B43),
            fontSize = 14.sp,
            modifier = Modifier.clickableNoIndication(onClick = onToggleManage)
        )
    }
}

// ─────────────────────────────────────────────────────────────────────────────
// 文案列表
// ─────────────────────────────────────────────────────────────────────────────

@Composable
private fun ScriptListContent(
    uiState: com.lorbezo.ai.network.UiState<*>,
    isManageMode: Boolean,
    selectedIds: Set<Int>,
    onToggleItem: (Int) -> Unit,
    onEditScriptClick: (ScriptBean) -> Unit,
    onShootClick: (ScriptBean) -> Unit
) {
    // Any state other than Success, or data that fails either cast, produces an empty list rather
    // than an error view.
    val list = when (uiState) {
        is UiState.Success -> (uiState.data as? ResultBean<*>)?.data
            ?.let { it as? ScriptBeanList }?.list ?: emptyList()
        else -> emptyList()
    }
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        // Keying by id keeps each row's identity when items are deleted or reordered; Compose's
        // LazyColumn requires these keys to be unique.
        items(list, key = { it.id }) { item ->
            ScriptItemRow(
                script = item,
                isManageMode = isManageMode,
                selected = selectedIds.contains(item.id),
                onToggle = { onToggleItem(item.id) },
                onEditClick = { onEditScriptClick(item) },
                onShootClick = { onShootClick(item) }
            )
        }
        // 列表末尾项
        item {
        }
    }
}

/**
 * Shows one script card, whose taps depend on the mode. In manage mode the whole row toggles
 * selection, and the edit and shoot areas get no click handler. Outside manage mode, the text
 * column opens the editor and the camera column starts shooting.
 */
@Composable
internal fun ScriptItemRow(
    script: ScriptBean,
    isManageMode: Boolean,
    selected: Boolean,
    onToggle: () -> Unit,
    onEditClick: () -> Unit,
    onShootClick: () -> Unit
) {
    // See buildListDisplayTitle for how the title falls back when title fields are blank.
    val displayTitle = buildListDisplayTitle(script)
    // The toggle click is applied before the inner padding, so in manage mode the full padded row
    // area responds, not just its content.
    val rowModifier = Modifier
        .fillMaxWidth()
        .background(Color.White, RoundedCornerShape(4.dp))
        .then(if (isManageMode) Modifier.clickableNoIndication(onClick = onToggle) else Modifier)

    Row(
        modifier = rowModifier
            .padding(start = 12.dp, end = 19.dp, top = 16.dp, bottom = 16.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The selection icon is composed only in manage mode, so in normal mode the text starts at
        // the row's left padding.
        if (isManageMode) {
            Image(
                painter = painterResource(
                    if (selected) R.mipmap.icon_script_selected else R.mipmap.icon_script_unselect
                ),
                contentDescription = null,
                modifier = Modifier
                    .padding(end = 12.dp)
                    .size(20.dp)
            )
        }
        // 标题 + 内容（管理模式下不可点击编辑）
        Column(
            modifier = Modifier
                .weight(1f)
                .then(
                    if (isManageMode) Modifier
                    else Modifier.clickableNoIndication(onClick = onEditClick)
                )
        ) {
            Text(
                text = displayTitle,
                color = Color(0xFF111B43),
                fontSize = 16.sp,
                fontWeight = FontWeight.Medium,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            Spacer(Modifier.height(8.dp))
            // A null content shows as empty text; long content is cut at three lines with an
            // ellipsis.
            Text(
                text = script.content ?: "",
                color = Color(0xFF888DA1),
                fontSize = 14.sp,
                lineHeight = 22.sp,
                maxLines = 3,
                overflow = TextOverflow.Ellipsis
            )
        }
        // The camera column below has a click handler only outside manage mode, matching the text
        // column's behaviour.
        Spacer(Modifier.width(12.dp))
        // 去拍摄
        Column(
            horizontalAlignment = Alignment.CenterHorizontally,
            modifier = if (isManageMode) Modifier else Modifier.clickableNoIndication(onClick = onShootClick)
        ) {
            Image(
                painter = painterResource(R.mipmap.icon_camera_go),
                contentDescription = null,
                modifier = Modifier.size(24.dp),
                contentScale = ContentScale.Fit
            )
            Spacer(Modifier.height(8.dp))
            Text(
                text = "去拍摄",
                color = Color(0xFF7514FF),
                fontSize = 14.sp
            )
        }
    }
}

/** 有主标题时用「主标题 副标题」（无副标题则仅主标题）；否则用副标题；再否则取正文前九个字符 */
private fun buildListDisplayTitle(script: ScriptBean): String {
    // Both title fields are trimmed before the emptiness checks, so whitespace-only values count
    // as missing. For example, title " A " with subTitle "B" gives "A B". A blank title and blank
    // subTitle with content "  hello world " give "hello wor".
    val main = script.title.orEmpty().trim()
    val sub = script.subTitle.orEmpty().trim()
    if (main.isNotEmpty()) {
        return if (sub.isNotEmpty()) "$main $sub" else main
    }
    if (sub.isNotEmpty()) return sub
    // take(9) counts UTF-16 chars and returns the whole string if it is shorter, including an
    // empty string when content is null.
    return script.content.orEmpty().trim().take(9)
}

// ─────────────────────────────────────────────────────────────────────────────
// 管理模式底部操作栏
// ─────────────────────────────────────────────────────────────────────────────

@Composable
private fun ManageBottomBar(
    selectedCount: Int,
    isAllSelected: Boolean,
    onSelectAll: () -> Unit,
    onBatchDelete: () -> Unit
) {
    // A white bar placed below the weighted list column, so it stays pinned at the bottom of the
    // screen.
    Column(modifier = Modifier.fillMaxWidth().background(Color.White)) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 12.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // 全选
            Row(
                verticalAlignment = Alignment.CenterVertically,
                modifier = Modifier.clickableNoIndication(onClick = onSelectAll)
            ) {
                // The same pair of icons used for the row checkboxes, showing whether every listed
                // script is selected.
                Image(
                    painter = painterResource(
                        if (isAllSelected) R.mipmap.icon_script_selected else R.mipmap.icon_script_unselect
                    ),
                    contentDescription = null,
                    modifier = Modifier
                        .padding(end = 8.dp)
                        .size(20.dp)
                )
                Text(text = "全选", color = Color(0xFF111B43), fontSize = 14.sp)
            }

            // The click is guarded as well as disabled, so onBatchDelete is never invoked with
            // zero selected.
            Button(
                onClick = { if (selectedCount > 0) onBatchDelete() },
                enabled  = selectedCount > 0,
                modifier = Modifier.height(44.dp),
                shape    = RoundedCornerShape(22.dp),
                colors   = ButtonDefaults.buttonColors(
                    containerColor         = Color(0xFF7514FF),
                    disabledContainerColor = Color(0xFFBDBDBD)
                )
            ) {
                // The count comes from selectedIds.size, so it updates on every toggle, e.g.
                // "批量删除(2)".
                Text(
                    text       = "批量删除(${selectedCount})",
                    color      = Color.White,
                    fontSize   = 16.sp,
                    fontWeight = FontWeight.Medium
                )
            }
        }
        // Extra space below the buttons, beneath the bar's 12dp vertical padding.
        Spacer(Modifier.height(20.dp))
    }
}
