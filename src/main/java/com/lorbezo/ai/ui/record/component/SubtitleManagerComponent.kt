/*
 * Builds a bottom-sheet style panel for reviewing a recording's subtitles. It shows the entries
 * that are not deleted, highlights and scrolls to the one under the playback position, and pauses
 * playback when the user drags the list. It lets the user mark entries for deletion, restore them,
 * edit, split or merge one entry, and switch subtitle visibility and colour. The full list,
 * deleted entries included, lives in local state, and a derived view filters it for display. Edits
 * that touch picture-in-picture clips are held in a pending action until the user confirms them in
 * a dialog.
 */
package com.lorbezo.ai.ui.record.component

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lorbezo.ai.R
import com.lorbezo.ai.bean.SubtitleInfo
import com.lorbezo.ai.util.SubtitleTimelineUtil
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChanged
import org.libpag.PAGView

/** 字幕颜色可选项，第一项为默认白色 */
private val SubtitleColorList = listOf(
    Color.White,
    Color(0xFFFFE500),
    Color(0xFF7514FF),
    Color(0xFFFF4D4F),
    Color(0xFF00C2FF),
    Color.Black,
)

/**
 * 字幕管理面板：列表、勾选删除、恢复、编辑/拆分/合并、字幕开关与颜色。
 * 每次改动把完整字幕列表（含已删除的条目）与压缩后的列表通过 [callback] 交给业务层。
 */
@Composable
fun SubtitleManagerComponent(
    pagView: PAGView?,
    subtitleList: List<SubtitleInfo>,
    isPlaying: Boolean,
    getCurrentPlaybackTime: () -> Long,
    selectedStyleId: Int,
    initialIsSubtitleShow: Boolean,
    initialSubtitleColor: Color,
    originalSubtitleListSnapshot: List<SubtitleInfo>,
    hasClipsOverlappingDeletedRanges: (List<LongRange>) -> Boolean,
    pendingSubtitleLocate: LongRange?,
    callback: SubtitleManagerCallback?,
    modifier: Modifier = Modifier,
) {
    // Used for the highlighted text of selected rows, the delete button and the editor dialog's
    // tabs, cursor and confirm button.
    val themeColor = Color(0xFF7514FF)
    // Not keyed, so later changes to the subtitleList parameter are ignored. After the first
    // composition this state owns the list, and every edit, delete and restore replaces it
    // wholesale.
    val subtitleListState = remember { mutableStateOf(subtitleList) }
    // 列表只显示未删除的条目；删除的条目留在 subtitleListState 里供恢复
    val displayList = remember { derivedStateOf { subtitleListState.value.filter { !it.isDeleted } } }
    // Keyed on isPlaying, so local toggles such as the pause on drag hold only until the caller
    // passes a different isPlaying value, which recreates the state from it.
    val isPlayingState = remember(isPlaying) { mutableStateOf(isPlaying) }
    // Holds either "list" or "settings". The header's left text and the body below it both branch
    // on this value.
    val currentViewState = remember { mutableStateOf("list") }
    val isSubtitleShow = remember { mutableStateOf(initialIsSubtitleShow) }
    // indexOf returns -1 for a colour that is not in the list, and coerceAtLeast(0) turns that
    // into index 0 (white). For example, passing Color.Gray gives -1, which becomes 0.
    val selectedColorIndex = remember {
        mutableStateOf(SubtitleColorList.indexOf(initialSubtitleColor).coerceAtLeast(0))
    }
    // A non-null value opens SubtitleEditorDialog for that entry. Setting it back to null closes
    // the dialog.
    val editingSubtitle = remember { mutableStateOf<SubtitleInfo?>(null) }
    // Stores an action deferred behind the picture-in-picture confirmation dialog. It is reset to
    // EmptyAction after the user continues or cancels.
    val pendingPipAction = remember { mutableStateOf(EmptyAction) }
    val showPipConfirmDialog = remember { mutableStateOf(false) }
    // Set when a drag starts and cleared when scrolling stops. While it is true, the list does not
    // auto-follow playback.
    val isUserScrolling = remember { mutableStateOf(false) }
    val isDragged = remember { mutableStateOf(false) }
    // Seeded with one read so the first composition has a time before the polling loop runs.
    val playbackTime = remember { mutableStateOf(getCurrentPlaybackTime()) }
    val listState = rememberLazyListState()

    // 播放时间来自业务层的普通字段，这里定时读取
    LaunchedEffect(Unit) {
        // Runs until the panel leaves composition. Highlighting can therefore lag the real
        // position by up to the 100 ms poll interval.
        while (true) {
            playbackTime.value = getCurrentPlaybackTime()
            delay(100)
        }
    }
    // Uses half-open intervals [start_time, end_time), so a boundary time belongs to the later
    // entry. With entries 1000–2500 and 2500–4000, a time of 2500 gives index 1. A gap or a time
    // past the end gives -1. The index refers to displayList, not the full list.
    val currentSubtitleIndex = remember {
        derivedStateOf {
            val time = playbackTime.value
            displayList.value.indexOfFirst { time >= it.start_time && time < it.end_time }
        }
    }

    // Turns the list's drag interactions into the isDragged flag that the effect below reacts to.
    LaunchedEffect(listState) {
        listState.interactionSource.interactions.collect(IsDraggedCollector(isDragged))
    }
    // When a drag begins, marks the scroll as user-driven and pauses playback through the
    // callback, so auto-follow does not fight the finger.
    LaunchedEffect(isDragged.value) {
        if (isDragged.value) {
            isUserScrolling.value = true
            if (isPlayingState.value) {
                isPlayingState.value = false
                callback?.onPlayPauseClicked(false)
            }
        }
    }
    // Fires when a scroll ends, fling included, which clears the user-scroll flag and lets
    // auto-follow resume.
    LaunchedEffect(listState.isScrollInProgress) {
        if (!listState.isScrollInProgress) isUserScrolling.value = false
    }
    // 用户滑动列表时，定位到首个可见字幕
    LaunchedEffect(listState) {
        // distinctUntilChanged skips repeated indices. collectLatest cancels the previous
        // seekToSubtitleAfterDelay call whenever a newer first-visible index arrives mid-scroll.
        snapshotFlow(FirstVisibleIndexProvider(listState))
            .distinctUntilChanged()
            .collectLatest { index -> seekToSubtitleAfterDelay(index, callback, isUserScrolling, displayList) }
    }
    // 播放中跟随当前字幕滚动
    LaunchedEffect(currentSubtitleIndex.value, listState.isScrollInProgress) {
        // Keyed on isScrollInProgress as well, so the condition is checked again when a scroll
        // ends and the list can move back to the playing entry. Nothing happens when no entry is
        // playing (-1) or when that entry is already first.
        val index = currentSubtitleIndex.value
        if (!listState.isScrollInProgress && !isUserScrolling.value && index != -1 &&
            listState.firstVisibleItemIndex != index
        ) {
            listState.animateScrollToItem(index)
        }
    }
    // 编辑后重新打开面板时，回到编辑过的位置
    LaunchedEffect(pendingSubtitleLocate) {
        // A null locate returns early without calling onLocateConsumed.
        val locate = pendingSubtitleLocate ?: return@LaunchedEffect
        // Picks the first visible entry that ends after the range start. For the range 3000..5000
        // and entries ending at 2000 and 3500, it picks the second entry. onLocateConsumed is
        // called even when no entry matches.
        val index = displayList.value.indexOfFirst { it.end_time > locate.first }
        if (index != -1) listState.scrollToItem(index)
        callback?.onLocateConsumed()
    }

    // doEdit stores the edited list, reports the edited span, and passes the full list, its
    // compressed form and the span to onDeleteConfirmed. If picture-in-picture clips overlap the
    // span, doEdit waits in pendingPipAction until the dialog is confirmed; otherwise it runs at
    // once.
    val applyEdit: (List<SubtitleInfo>, LongRange) -> Unit = { edited, range ->
        val doEdit: () -> Unit = {
            subtitleListState.value = edited
            callback?.onSubtitleEditedAt(range.first, range.last)
            callback?.onDeleteConfirmed(edited, SubtitleTimelineUtil.compressForComposition(edited), listOf(range))
        }
        if (hasClipsOverlappingDeletedRanges(listOf(range))) {
            pendingPipAction.value = doEdit
            showPipConfirmDialog.value = true
        } else {
            doEdit()
        }
    }

    // The clickable with no indication and an empty action consumes taps on the panel's
    // background, so they do not reach content underneath.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .heightIn(min = 384.dp)
            .wrapContentHeight()
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
                onClick = EmptyAction
            )
            .background(Color(0xCC000000), RoundedCornerShape(topStart = 10.dp, topEnd = 10.dp))
    ) {
        Column(modifier = Modifier.fillMaxWidth()) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 12.dp, vertical = 14.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.SpaceBetween
            ) {
                // Only when selectedStyleId is 0 does the title read "字幕设置" and respond to taps.
                if (currentViewState.value == "list") {
                    Text(
                        text = if (selectedStyleId == 0) "字幕设置" else "字幕",
                        color = Color.White,
                        fontSize = 14.sp,
                        modifier = Modifier.clickable(
                            enabled = selectedStyleId == 0,
                            onClick = SubtitleManagerOpenSettings(currentViewState)
                        )
                    )
                } else {
                    // Shown only in the settings view.
                    Text(
                        text = "返回",
                        color = Color.White,
                        fontSize = 14.sp,
                        modifier = Modifier.clickable(onClick = SetListViewAction(currentViewState))
                    )
                }
                // The icon follows the local playing state, which both this button and the
                // drag-to-pause effect change.
                Image(
                    painter = painterResource(
                        if (isPlayingState.value) R.mipmap.ic_audio_icon_pause else R.mipmap.ic_audio_icon_play
                    ),
                    contentDescription = null,
                    modifier = Modifier
                        .size(24.dp)
                        .clickable(onClick = SubtitleManagerTogglePlay(callback, isPlayingState))
                )
                // The whole row, text and arrow, is one tap target.
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    modifier = Modifier.clickable(onClick = SubtitleManagerCollapse(callback))
                ) {
                    Text("收起", color = Color.White, fontSize = 14.sp)
                    Spacer(modifier = Modifier.width(2.dp))
                    Image(
                        painter = painterResource(R.mipmap.icon_line_down),
                        contentDescription = null,
                        modifier = Modifier.size(24.dp)
                    )
                }
            }

            // Any value other than "settings" shows the list.
            if (currentViewState.value == "settings") {
                SubtitleSettingsContent(callback, isSubtitleShow, selectedColorIndex)
            } else {
                // The height is fixed at 260dp. The 60dp bottom padding adds scroll room after the
                // last row.
                LazyColumn(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(260.dp),
                    state = listState,
                    contentPadding = PaddingValues(bottom = 60.dp),
                    content = SubtitleListContent(
                        displayList,
                        themeColor,
                        currentSubtitleIndex,
                        subtitleListState,
                        callback,
                        editingSubtitle
                    )
                )
                // Checked against the full list, but only visible rows can be selected.
                val hasSelection = subtitleListState.value.any { it.isSelected }
                // True when any entry is deleted or its text differs from originalText, where a
                // null originalText counts as unchanged. It is also true when the entry count
                // differs from the snapshot, which covers splits and merges. For example,
                // splitting one of 10 entries gives 11 entries, so Restore becomes enabled.
                val canRestore = subtitleListState.value.any {
                    it.isDeleted || (it.text ?: "") != (it.originalText ?: it.text ?: "")
                } || originalSubtitleListSnapshot.size != subtitleListState.value.size
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 27.dp)
                        .padding(top = 24.dp, bottom = 40.dp),
                    horizontalArrangement = Arrangement.SpaceEvenly
                ) {
                    // Receives the original snapshot, the overlap check and the shared dialog
                    // state, so a restore can also be deferred behind the picture-in-picture
                    // dialog.
                    PanelButton(
                        text = "恢复",
                        enabled = canRestore,
                        color = Color(0xFF555555),
                        onClick = RestoreConfirmAction(
                            originalSubtitleListSnapshot,
                            hasClipsOverlappingDeletedRanges,
                            subtitleListState,
                            callback,
                            pendingPipAction,
                            showPipConfirmDialog
                        )
                    )
                    // Receives the same overlap check and dialog state as Restore.
                    PanelButton(
                        text = "删除",
                        enabled = hasSelection,
                        color = themeColor,
                        onClick = DeleteConfirmAction(
                            hasClipsOverlappingDeletedRanges,
                            callback,
                            subtitleListState,
                            pendingPipAction,
                            showPipConfirmDialog
                        )
                    )
                }
            }
        }
    }

    // Both buttons hide the dialog and clear the pending action. Only the confirm button runs the
    // action first.
    if (showPipConfirmDialog.value) {
        AlertDialog(
            onDismissRequest = { showPipConfirmDialog.value = false },
            text = { Text("所选字幕范围内已添加画中画，继续操作将同时删除对应的画中画") },
            confirmButton = {
                TextButton(onClick = {
                    showPipConfirmDialog.value = false
                    pendingPipAction.value()
                    pendingPipAction.value = EmptyAction
                }) { Text("继续") }
            },
            dismissButton = {
                TextButton(onClick = {
                    showPipConfirmDialog.value = false
                    pendingPipAction.value = EmptyAction
                }) { Text("取消") }
            }
        )
    }

    // Confirming sets editingSubtitle to null before applyEdit, so the editor closes even when the
    // picture-in-picture dialog opens next.
    editingSubtitle.value?.let { item ->
        SubtitleEditorDialog(
            item = item,
            list = subtitleListState.value,
            themeColor = themeColor,
            onDismiss = { editingSubtitle.value = null },
            onConfirm = { edited, range ->
                editingSubtitle.value = null
                applyEdit(edited, range)
            }
        )
    }
    // Called on every recomposition of the panel.
    pagView?.flush()
}

/**
 * Settings view: a visibility switch and a row of colour swatches. The swatches accept taps only
 * while subtitles are shown.
 */
@Composable
private fun SubtitleSettingsContent(
    callback: SubtitleManagerCallback?,
    isSubtitleShow: MutableState<Boolean>,
    selectedColorIndex: MutableState<Int>,
) {
    Column(modifier = Modifier.padding(horizontal = 24.dp, vertical = 12.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("显示字幕", color = Color.White, fontSize = 14.sp, modifier = Modifier.weight(1f))
            // The handler gets the colour list and both states, so visibility and colour are
            // handled together.
            Switch(
                checked = isSubtitleShow.value,
                onCheckedChange = SubtitleShowToggle(callback, SubtitleColorList, isSubtitleShow, selectedColorIndex)
            )
        }
        Spacer(modifier = Modifier.height(16.dp))
        Text("字幕颜色", color = Color.White, fontSize = 14.sp)
        Spacer(modifier = Modifier.height(12.dp))
        // Created once per composition and shared by every swatch.
        val onSelect = ColorIndexSelect(callback, SubtitleColorList, selectedColorIndex, isSubtitleShow)
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            SubtitleColorList.forEachIndexed { index, color ->
                val selected = index == selectedColorIndex.value
                // The selected swatch is 32dp with a theme-coloured ring. The 3dp padding inside
                // the ring leaves a 26dp colour circle. Unselected swatches are 28dp, leaving 22dp
                // of colour within the same padding.
                Box(
                    modifier = Modifier
                        .size(if (selected) 32.dp else 28.dp)
                        .clip(CircleShape)
                        .background(if (selected) Color(0xFF7514FF) else Color.Transparent)
                        .padding(3.dp)
                        .clip(CircleShape)
                        .background(color)
                        .clickable(enabled = isSubtitleShow.value) { onSelect(index) }
                )
            }
        }
        // Bottom space below the swatches.
        Spacer(modifier = Modifier.height(40.dp))
    }
}

/**
 * When disabled, the button is grey and ignores taps, whatever colour is passed in.
 */
@Composable
private fun PanelButton(text: String, enabled: Boolean, color: Color, onClick: () -> Unit) {
    Box(
        modifier = Modifier
            .width(120.dp)
            .height(36.dp)
            .clip(CircleShape)
            .background(if (enabled) color else Color(0xFFCCCCCC))
            .clickable(enabled = enabled, onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        Text(text = text, color = Color.White, fontSize = 14.sp)
    }
}

/**
 * 长按字幕弹出的编辑框：编辑文字、在光标处拆分、与下一条合并。
 * [onConfirm] 收到改好的完整列表和被改动的时间段。
 */
@Composable
private fun SubtitleEditorDialog(
    item: SubtitleInfo,
    list: List<SubtitleInfo>,
    themeColor: Color,
    onDismiss: () -> Unit,
    onConfirm: (List<SubtitleInfo>, LongRange) -> Unit,
) {
    // Read once from the entry. Split and merge work on this text, not on typed edits.
    val text = item.text.orEmpty()
    // These states are keyed on the entry, so opening a different entry resets the tab, typed text
    // and cursor.
    val tab = remember(item) { mutableStateOf(SubtitleEditorTab.EDIT) }
    val editedText = remember(item) { mutableStateOf(text) }
    // The cursor starts at the middle. For text of length 6 it starts at 3; for length 5 it starts
    // at 2.
    val cursor = remember(item) { mutableStateOf(text.length / 2) }
    val textLayoutResult = remember(item) { mutableStateOf<TextLayoutResult?>(null) }
    // Found by identity (===), so the entry must be the same instance held in the list. If it is
    // not found (-1), confirm only dismisses.
    val index = list.indexOfFirst { it === item }
    // Finds the first later entry that is not deleted and not silent (type 1). Entries skipped
    // over are removed when merging.
    val next = list.drop(index + 1).firstOrNull { !it.isDeleted && it.type != 1 }

    AlertDialog(
        onDismissRequest = onDismiss,
        title = {
            Row(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                // One clickable label per tab. The active tab is drawn in the theme colour.
                SubtitleEditorTab.values().forEach { t ->
                    Text(
                        text = t.label,
                        color = if (tab.value == t) themeColor else Color.Gray,
                        fontSize = 16.sp,
                        modifier = Modifier.clickable { tab.value = t }
                    )
                }
            }
        },
        text = {
            when (tab.value) {
                // Changes stay local until confirm.
                SubtitleEditorTab.EDIT -> BasicTextField(
                    value = editedText.value,
                    onValueChange = { editedText.value = it },
                    textStyle = TextStyle(fontSize = 16.sp),
                    cursorBrush = SolidColor(themeColor),
                    modifier = Modifier.fillMaxWidth()
                )
                SubtitleEditorTab.SPLIT -> {
                    // Recomputed from the cursor on each composition, so the preview follows every
                    // tap.
                    val before = text.substring(0, cursor.value)
                    Column {
                        Text(
                            text = text,
                            fontSize = 16.sp,
                            onTextLayout = { textLayoutResult.value = it },
                            modifier = Modifier.pointerInput(text) {
                                // Maps the tap position to a text offset using the last layout
                                // result, then moves the cursor there.
                                detectTapGestures(
                                    onTap = SplitCursorTextOffsetHandler(text, { cursor.value = it }, textLayoutResult)
                                )
                            }
                        )
                        Spacer(modifier = Modifier.height(8.dp))
                        // Preview with a bar at the split point.
                        Text("$before | ${text.substring(cursor.value)}", color = Color.Gray, fontSize = 13.sp)
                    }
                }
                // Shows the joined text, or a notice when there is no entry to merge with.
                SubtitleEditorTab.MERGE -> Text(
                    text = if (next == null) "没有可合并的下一条字幕" else text + next.text.orEmpty(),
                    fontSize = 16.sp
                )
            }
        },
        confirmButton = {
            TextButton(onClick = {
                if (index == -1) {
                    // The entry is gone from the list, so nothing is applied.
                    onDismiss()
                    return@TextButton
                }
                val original = item.originalText ?: item.text
                when (tab.value) {
                    // Keeps the earliest originalText, so restore and canRestore compare against
                    // the text before any edit, not the last one.
                    SubtitleEditorTab.EDIT -> {
                        val edited = list.toMutableList()
                        // Replaces the entry in place and clears its selection. The reported span
                        // is the entry's own time range.
                        edited[index] = item.copy(text = editedText.value, originalText = original, isSelected = false)
                        onConfirm(edited, item.start_time..item.end_time)
                    }
                    SubtitleEditorTab.SPLIT -> {
                        val cut = cursor.value
                        // A cut at either end would leave one half empty, so the dialog just
                        // closes.
                        if (cut <= 0 || cut >= text.length) {
                            onDismiss()
                            return@TextButton
                        }
                        // 按字数比例分配时间
                        val splitMs = item.start_time + (item.end_time - item.start_time) * cut / text.length
                        // Time is divided in proportion to the character count. For 1000–4000 ms,
                        // text length 6 and a cut at 2, the split is 1000 + 3000 × 2 / 6 = 2000.
                        // Multiplying before dividing keeps precision; the integer division
                        // truncates.
                        val first = item.copy(text = text.substring(0, cut), end_time = splitMs, originalText = text.substring(0, cut), isSelected = false)
                        // Each half takes its own text as originalText, so neither half counts as
                        // edited text. The restore button is enabled by the change in count
                        // instead.
                        val second = item.copy(text = text.substring(cut), start_time = splitMs, originalText = text.substring(cut), isSelected = false)
                        val edited = list.toMutableList()
                        edited[index] = first
                        // The second half is inserted right after the first, which shifts every
                        // later entry by one.
                        edited.add(index + 1, second)
                        onConfirm(edited, item.start_time..item.end_time)
                    }
                    SubtitleEditorTab.MERGE -> {
                        // No mergeable entry exists, so the dialog just closes.
                        if (next == null) {
                            onDismiss()
                            return@TextButton
                        }
                        // Found by identity, like index, so it points at the same instance chosen
                        // as next.
                        val nextIndex = list.indexOfFirst { it === next }
                        val mergedText = text + next.text.orEmpty()
                        // The merged entry runs from this entry's start to the next entry's end.
                        val merged = item.copy(text = mergedText, end_time = next.end_time, originalText = mergedText, isSelected = false)
                        // 两条之间的条目（已删除或无声）随合并去掉
                        val edited = list.filterIndexed { i, _ -> i <= index || i > nextIndex }.toMutableList()
                        // Every position up to index is kept, so index still points at this entry
                        // after filtering. For index 2 and nextIndex 5, positions 3, 4 and 5 are
                        // dropped and position 2 is replaced.
                        edited[index] = merged
                        // The reported span covers both entries and any gap between them.
                        onConfirm(edited, item.start_time..next.end_time)
                    }
                }
            }) { Text("确定", color = themeColor) }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text("取消") }
        }
    )
}

/** 字幕管理列表中的一行：勾选框、时间、标签（无声/语气/重复）和文字；点击定位，长按编辑 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun SubtitleItemRow(
    item: SubtitleInfo,
    themeColor: Color,
    isPlaying: Boolean,
    onToggleDelete: () -> Unit,
    onClick: () -> Unit,
    onLongClick: () -> Unit,
) {
    // The faint background marks the entry under the playback position. Tap and long press go to
    // separate handlers.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(48.dp)
            .background(if (isPlaying) Color(0x1CFFFFFF) else Color.Transparent)
            .combinedClickable(onClick = onClick, onLongClick = onLongClick)
            .padding(horizontal = 24.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Has its own clickable, so tapping the checkbox toggles selection without triggering the
        // row's tap handler.
        Image(
            painter = painterResource(if (item.isSelected) R.mipmap.icon_login_slect_down else R.mipmap.icon_login_slect_nor),
            contentDescription = null,
            modifier = Modifier
                .size(16.dp)
                .clickable(onClick = onToggleDelete)
        )
        Spacer(modifier = Modifier.width(8.dp))
        Text(formatTimeShort(item.start_time), color = Color(0x73FFFFFF), fontSize = 12.sp)
        Spacer(modifier = Modifier.width(12.dp))
        // Types 1, 2 and 3 get a tag image; any other type gets none.
        val tag = when (item.type) {
            1 -> R.mipmap.icon_tag_wusheng
            2 -> R.mipmap.icon_tag_yuqi
            3 -> R.mipmap.icon_tag_chongfu
            else -> null
        }
        if (tag != null) {
            Image(
                painter = painterResource(tag),
                contentDescription = null,
                modifier = Modifier.height(16.dp),
                contentScale = ContentScale.FillHeight
            )
            Spacer(modifier = Modifier.width(8.dp))
        }
        // Silent entries show their duration instead of text. For example, 1200–3450 ms shows
        // "2.25S".
        val content = if (item.type == 1) {
            "%.2fS".format((item.end_time - item.start_time) / 1000f)
        } else {
            item.text ?: ""
        }
        // Rows marked for deletion are drawn in the theme colour with a strikethrough.
        Text(
            text = content,
            color = if (item.isSelected) themeColor else Color.White,
            fontSize = 16.sp,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
            textDecoration = if (item.isSelected) TextDecoration.LineThrough else null
        )
    }
}
