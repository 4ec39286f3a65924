/*
 * Renders the form for creating or editing a custom script and saves it before leaving or before
 * opening the recording activity. The screen reads all form and request state from
 * CustomScriptEditViewModel flows and writes edits back through its update methods. The private
 * composables below render the fields and report text, focus, position and line-count events
 * upward. A save first sets pendingNavigation and then calls createScript or updateScript; two
 * effects watch the matching trigger and state flows to finish the navigation and reset the
 * request. A separate effect uses the reported positions and the keyboard inset to scroll long
 * content above the keyboard and back again.
 */
package com.lorbezo.ai.ui.customscript

import android.content.Intent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.google.gson.Gson
import com.lorbezo.ai.network.UiState
import com.lorbezo.ai.ui.compose.ConfirmDialog
import com.lorbezo.ai.ui.compose.LoadingDialog
import com.lorbezo.ai.ui.compose.Toolbar
import com.lorbezo.ai.ui.record.RecordActivity
import com.lorbezo.ai.util.ToastUtil
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.collectLatest

/**
 * 自定义口播文案新建/编辑页面。
 *
 * 交互：
 * - 工具栏标题按 editId 是否为空显示「新建文案」或「编辑文案」
 * - 键盘弹出且内容较长时，自动滚动页面使内容框底部可见；键盘收起后恢复原滚动位置
 * - 点击拍摄：若 editId 为空或内容被修改，先新建/更新脚本再跳入 RecordActivity；否则直接跳入
 */
@Composable
fun CustomScriptEditScreen(
    viewModel: CustomScriptEditViewModel,
    onBackClick: (Boolean) -> Unit
) {
    val title by viewModel.title.collectAsState()
    val subTitle by viewModel.subTitle.collectAsState()
    val content by viewModel.content.collectAsState()
    val createState by viewModel.createState.collectAsState()
    val createTriggered by viewModel.createTriggered.collectAsState()
    val editId by viewModel.editId.collectAsState()
    val updateState by viewModel.updateState.collectAsState()
    val updateTriggered by viewModel.updateTriggered.collectAsState()

    val context = LocalContext.current
    val scrollState = rememberScrollState()
    // showSaveConfirm controls the leave dialog, while pendingNavigation records where to go once
    // the running create or update succeeds; it is cleared after both success and error, so a
    // later result never reuses it.
    var showSaveConfirm by remember { mutableStateOf(false) }
    var pendingNavigation by remember { mutableStateOf<PendingNavigation?>(null) }
    var contentFocused by remember { mutableStateOf(false) }
    val density = LocalDensity.current
    // Keyboard height in pixels, 0 while hidden; reading it here recomposes the screen and
    // restarts the auto-scroll effect whenever it changes.
    val imeBottomInset = WindowInsets.ime.getBottom(density)
    // Scroll position saved before the first auto-scroll of a keyboard session, or null when there
    // is nothing to restore; rootHeightPx and contentBottomPx stay 0 until the first layout, and
    // the effect treats 0 as not yet measured.
    var storedScrollPosition by remember { mutableStateOf<Int?>(null) }
    var rootHeightPx by remember { mutableStateOf(0) }
    var contentBottomPx by remember { mutableStateOf(0) }
    // suppressAutoScroll is raised by any scroll inside the content field and blocks auto-scroll
    // until focus or keyboard goes away; contentLineCount holds the content field's laid-out line
    // count.
    var suppressAutoScroll by remember { mutableStateOf(false) }
    var contentLineCount by remember { mutableStateOf(0) }

    // contentLineCount is read but is not a key, so a change in line count alone does not rerun
    // this effect. After animateScrollTo the content box moves up in root coordinates,
    // contentBottomPx changes, and the rerun finds a delta of 0 or less, which ends the loop.
    LaunchedEffect(imeBottomInset, contentFocused, rootHeightPx, contentBottomPx, content) {
        // The flag is cleared only when focus or keyboard is gone, so one scroll inside the field
        // stops auto-scroll for the rest of that editing session.
        if (!contentFocused || imeBottomInset == 0) {
            suppressAutoScroll = false
        }
        // Auto-scroll needs the keyboard up, the content field focused, both positions measured,
        // non-blank text of more than 10 laid-out lines, and no inner scroll.
        if (imeBottomInset > 0 &&
            contentFocused &&
            rootHeightPx > 0 &&
            contentBottomPx > 0 &&
            content.isNotBlank() &&
            contentLineCount > 10 &&
            !suppressAutoScroll
        ) {
            // Example: a viewport bottom of 2000 px and an 800 px keyboard give a visible bottom
            // of 1200; a content bottom of 1500 gives a delta of 300, so from scroll 100 the
            // target is 400, capped at maxValue.
            val visibleRootBottom = rootHeightPx - imeBottomInset
            val scrollDelta = contentBottomPx - visibleRootBottom
            if (scrollDelta > 0) {
                // Only the first auto-scroll saves the position, so reruns in the same keyboard
                // session keep the original value to return to.
                if (storedScrollPosition == null) {
                    storedScrollPosition = scrollState.value
                }
                val targetScroll = (scrollState.value + scrollDelta).coerceAtMost(scrollState.maxValue)
                scrollState.animateScrollTo(targetScroll)
            }
        } else if (imeBottomInset == 0) {
            // Reached only when the keyboard is hidden; it restores the saved position once and
            // clears it, so the next keyboard session saves afresh.
            storedScrollPosition?.let { original ->
                scrollState.animateScrollTo(original)
                storedScrollPosition = null
            }
        }
    }

    // Keyed on both trigger and state so it reacts to each state change of a create request, and
    // returns early until the view model marks the request triggered, so an old result cannot
    // navigate.
    LaunchedEffect(createTriggered, createState) {
        if (!createTriggered) return@LaunchedEffect
        when (val s = createState) {
            is UiState.Success -> {
                // A missing id in the response falls back to 0. Setting the id and marking the
                // form saved switches the title to editing and lets a later shoot without changes
                // go straight to recording.
                val newId = s.data.data.id ?: 0
                viewModel.setEditId(newId)
                viewModel.markSaved()
                when (pendingNavigation) {
                    PendingNavigation.ToRecord -> {
                        // Passes the id from the response instead of relying on editId, which this
                        // effect captured as null from the composition that launched it.
                        val scriptForRecord = viewModel.currentScriptForRecord(newId)
                        val intent = Intent(context, RecordActivity::class.java)
                        // RecordActivity receives the script as JSON under the scriptBean extra;
                        // the same three steps appear in the update branch and in the shoot
                        // button's direct path.
                        intent.putExtra("scriptBean", Gson().toJson(scriptForRecord))
                        context.startActivity(intent)
                    }
                    // true tells the caller that the script was saved before leaving.
                    PendingNavigation.ToManage -> onBackClick(true)
                    null -> Unit
                }
                // Resetting the state and clearing pendingNavigation after acting keeps a rerun of
                // this effect from repeating the navigation.
                viewModel.resetCreateState()
                pendingNavigation = null
            }
            is UiState.Error -> {
                // On failure the screen stays open with the edits intact and shows the error
                // message, so the user can try again.
                ToastUtil.showShortMessage(context, s.message, 0)
                viewModel.resetCreateState()
                pendingNavigation = null
            }
            else -> Unit
        }
    }

    // Mirrors the create effect for updates of an existing script; editId is already set, so only
    // markSaved is needed before navigating.
    LaunchedEffect(updateTriggered, updateState) {
        if (!updateTriggered) return@LaunchedEffect
        when (val s = updateState) {
            is UiState.Success -> {
                viewModel.markSaved()
                when (pendingNavigation) {
                    PendingNavigation.ToRecord -> {
                        val scriptForRecord = viewModel.currentScriptForRecord()
                        val intent = Intent(context, RecordActivity::class.java)
                        intent.putExtra("scriptBean", Gson().toJson(scriptForRecord))
                        context.startActivity(intent)
                    }
                    PendingNavigation.ToManage -> onBackClick(true)
                    null -> Unit
                }
                viewModel.resetUpdateState()
                pendingNavigation = null
            }
            is UiState.Error -> {
                ToastUtil.showShortMessage(context, s.message, 0)
                viewModel.resetUpdateState()
                pendingNavigation = null
            }
            else -> Unit
        }
    }

    // The loading dialog and the disabled shoot button use the same condition, so the button
    // cannot start a second request while one is running.
    LoadingDialog(
        visible = (createTriggered && createState is UiState.Loading) ||
            (updateTriggered && updateState is UiState.Loading)
    )

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.White)
    ) {
        // The back arrow asks about saving only when the view model reports changes; otherwise it
        // leaves with false, meaning nothing was saved.
        Toolbar(
            title = if (editId == null) "新建文案" else "编辑文案",
            onBackClick = {
                if (viewModel.hasChanges()) {
                    showSaveConfirm = true
                } else {
                    onBackClick(false)
                }
            },
        )
        // This offset is the scrollState used by the keyboard auto-scroll. The viewport bottom in
        // root coordinates reported below becomes rootHeightPx, from which the keyboard inset is
        // subtracted.
        Column(
            modifier = Modifier
                .weight(1f)
                .onGloballyPositioned { coordinates ->
                    rootHeightPx = (coordinates.positionInRoot().y + coordinates.size.height).toInt()
                }
                .verticalScroll(scrollState)
                .imePadding()
                .background(Color(0xFFF5F6F9))
                .padding(horizontal = 12.dp)
                .padding(top = 12.dp),
        ) {
            // Each edit goes straight to the view model, and the card reports focus, box position,
            // inner scroll and line count back into the local state used by the auto-scroll
            // effect.
            ScriptInputCard(
                title = title,
                onTitleChange = { viewModel.updateTitle(it) },
                subTitle = subTitle,
                onSubTitleChange = { viewModel.updateSubTitle(it) },
                content = content,
                onContentChange = { viewModel.updateContent(it) },
                onContentFocusChange = { contentFocused = it },
                onContentBottomChange = { contentBottomPx = it },
                onContentUserScroll = { suppressAutoScroll = true },
                onContentLineCountChange = { contentLineCount = it },
            )
            Spacer(modifier = Modifier.height(20.dp))
            ShootButton(
                enabled = !(createTriggered && createState is UiState.Loading) &&
                    !(updateTriggered && updateState is UiState.Loading),
                onClick = {
                    if (content.trim().isEmpty()) {
                        ToastUtil.showShortMessage(context, "请填写脚本内容", 0)
                        return@ShootButton
                    }
                    if (editId == null) {
                        pendingNavigation = PendingNavigation.ToRecord
                        viewModel.createScript()
                    } else if (viewModel.hasChanges()) {
                        pendingNavigation = PendingNavigation.ToRecord
                        viewModel.updateScript()
                    } else {
                        val scriptForRecord = viewModel.currentScriptForRecord()
                        val intent = Intent(context, RecordActivity::class.java)
                        intent.putExtra("scriptBean", Gson().toJson(scriptForRecord))
                        context.startActivity(intent)
                    }
                },
            )
            Spacer(modifier = Modifier.height(20.dp))
        }
    }

    ConfirmDialog(
        visible = showSaveConfirm,
        title = "是否保存当前编辑内容？",
        leftButtonText = "否",
        rightButtonText = "是",
        onLeftClick = {
            showSaveConfirm = false
            onBackClick(false)
        },
        onRightClick = {
            showSaveConfirm = false
            if (content.trim().isEmpty()) {
                // The dialog is already closed at this point, so empty content leaves the user on
                // the screen with a message and nothing saved.
                ToastUtil.showShortMessage(context, "请填写脚本内容", 0)
                return@ConfirmDialog
            }
            pendingNavigation = PendingNavigation.ToManage
            if (editId == null) {
                viewModel.createScript()
            } else {
                viewModel.updateScript()
            }
        },
        onDismissRequest = { showSaveConfirm = false },
    )
}

/**
 * Lays out the three fields in a white rounded card and passes the callbacks through; the title
 * and subtitle are capped at 9 characters and the content at 900, in a 337 dp box.
 */
@Composable
private fun ScriptInputCard(
    title: String,
    onTitleChange: (String) -> Unit,
    subTitle: String,
    onSubTitleChange: (String) -> Unit,
    content: String,
    onContentChange: (String) -> Unit,
    onContentFocusChange: (Boolean) -> Unit,
    onContentBottomChange: (Int) -> Unit,
    onContentUserScroll: () -> Unit,
    onContentLineCountChange: (Int) -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(Color.White, shape = RoundedCornerShape(10.dp))
            .padding(start = 12.dp, top = 16.dp, end = 12.dp, bottom = 20.dp)
    ) {
        FieldLabel(text = "主标题")
        Spacer(modifier = Modifier.height(6.dp))
        ShortInputRow(value = title, maxLength = 9, onValueChange = onTitleChange)
        Spacer(modifier = Modifier.height(24.dp))
        FieldLabel(text = "副标题")
        Spacer(modifier = Modifier.height(6.dp))
        ShortInputRow(value = subTitle, maxLength = 9, onValueChange = onSubTitleChange)
        Spacer(modifier = Modifier.height(24.dp))
        Row {
            // The red asterisk marks content as the required field, matching the blank check done
            // before saving.
            Text(
                text = "*",
                color = Color(0xFFFF1721),
                fontSize = 14.sp,
                lineHeight = 22.sp,
            )
            Spacer(modifier = Modifier.width(2.dp))
            Text(
                text = "文案内容",
                color = Color(0xFF111B43),
                fontSize = 14.sp,
                lineHeight = 22.sp,
            )
        }
        Spacer(modifier = Modifier.height(6.dp))
        LongInputBox(
            value = content,
            maxLength = 900,
            minHeight = 337.dp,
            onValueChange = onContentChange,
            onFocusChange = onContentFocusChange,
            onContentBottomChange = onContentBottomChange,
            onContentUserScroll = onContentUserScroll,
            onContentLineCountChange = onContentLineCountChange,
        )
    }
}

/**
 * Shared label style for the title and subtitle fields.
 */
@Composable
private fun FieldLabel(text: String) {
    Text(
        text = text,
        color = Color(0xFF111B43),
        fontSize = 14.sp,
        lineHeight = 22.sp,
    )
}

/**
 * Single-line field with a placeholder drawn over it while empty, and a value.length/maxLength
 * counter in a fixed 44 dp column on the right.
 */
@Composable
private fun ShortInputRow(
    value: String,
    maxLength: Int,
    onValueChange: (String) -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(Color(0xFFF5F6F9), RoundedCornerShape(10.dp))
            .padding(start = 12.dp, top = 9.dp, end = 8.dp, bottom = 9.dp),
        verticalAlignment = Alignment.Top,
    ) {
        Box(modifier = Modifier.weight(1f)) {
            // take(maxLength) truncates longer input instead of rejecting it: pasting 12
            // characters into a 9-character field keeps the first 9. Length is counted in UTF-16
            // chars, and the counter counts the same way.
            BasicTextField(
                value = value,
                onValueChange = { newValue ->
                    onValueChange(newValue.take(maxLength))
                },
                modifier = Modifier.fillMaxWidth(),
                textStyle = TextStyle(
                    color = Color(0xFF1B243E),
                    fontSize = 14.sp,
                    lineHeight = 22.sp,
                ),
                singleLine = true,
            )
            // The placeholder shares the Box with the field, so it is drawn on top of the empty
            // text field rather than replacing it.
            if (value.isEmpty()) {
                Text(
                    text = "请输入",
                    color = Color(0x401B243E),
                    fontSize = 14.sp,
                    lineHeight = 22.sp,
                )
            }
        }
        Text(
            text = "${value.length}/$maxLength",
            modifier = Modifier
                .width(44.dp)
                .padding(top = 2.dp),
            color = Color(0x731B243E),
            fontSize = 12.sp,
            lineHeight = 18.sp,
            textAlign = TextAlign.End,
        )
    }
}

/**
 * Content editor of fixed height whose text scrolls in its own scroll state, so long text does not
 * grow the page; it reports the values the screen's auto-scroll effect needs.
 */
@Composable
private fun LongInputBox(
    value: String,
    maxLength: Int,
    minHeight: Dp,
    onValueChange: (String) -> Unit,
    onFocusChange: (Boolean) -> Unit,
    onContentBottomChange: (Int) -> Unit,
    onContentUserScroll: () -> Unit,
    onContentLineCountChange: (Int) -> Unit,
) {
    val textFieldScrollState = rememberScrollState()
    // snapshotFlow emits the current value when collection starts and then each distinct change,
    // so the callback runs once on entry and again for any inner scroll, whether from a drag or
    // from the field following the cursor.
    LaunchedEffect(textFieldScrollState) {
        snapshotFlow { textFieldScrollState.value }
            .distinctUntilChanged()
            .collectLatest {
                onContentUserScroll()
            }
    }

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(Color(0xFFF5F6F9), RoundedCornerShape(10.dp))
            .padding(start = 12.dp, top = 8.dp, end = 8.dp, bottom = 4.dp)
    ) {
        // The Box is exactly minHeight tall; its bottom in root coordinates includes the page's
        // scroll offset, so it moves as the page scrolls and the screen's effect sees the new
        // value.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(minHeight)
                .onGloballyPositioned { coordinates ->
                    onContentBottomChange(
                        (coordinates.positionInRoot().y + coordinates.size.height).toInt(),
                    )
                },
        ) {
            // Focus changes are reported on every change, and the line count, which includes
            // wrapped lines, after every text layout.
            BasicTextField(
                value = value,
                onValueChange = { newValue ->
                    onValueChange(newValue.take(maxLength))
                },
                modifier = Modifier
                    .fillMaxSize()
                    .verticalScroll(textFieldScrollState)
                    .onFocusChanged { focusState ->
                        onFocusChange(focusState.isFocused)
                    },
                textStyle = TextStyle(
                    color = Color(0xFF1B243E),
                    fontSize = 14.sp,
                    lineHeight = 22.sp,
                ),
                onTextLayout = { result ->
                    onContentLineCountChange(result.lineCount)
                },
            )
            if (value.isEmpty()) {
                Text(
                    text = "请输入",
                    color = Color(0x401B243E),
                    fontSize = 14.sp,
                    lineHeight = 22.sp,
                )
            }
        }
        // The counter sits below the box, right-aligned, and uses the same length that
        // take(maxLength) limits.
        Text(
            text = "${value.length}/$maxLength",
            modifier = Modifier.fillMaxWidth(),
            color = Color(0x731B243E),
            fontSize = 12.sp,
            lineHeight = 18.sp,
            textAlign = TextAlign.End,
        )
    }
}

/**
 * Full-width rounded shoot button on the page's grey background; when disabled it keeps the purple
 * at reduced alpha rather than the default disabled colour.
 */
@Composable
private fun ShootButton(
    enabled: Boolean,
    onClick: () -> Unit,
) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .background(Color(0xFFF5F6F9))
            .padding(start = 40.dp, top = 20.dp, end = 40.dp, bottom = 54.dp)
    ) {
        Button(
            onClick = onClick,
            modifier = Modifier
                .fillMaxWidth()
                .height(44.dp),
            enabled = enabled,
            shape = CircleShape,
            colors = ButtonDefaults.buttonColors(
                containerColor = Color(0xFF7514FF),
                disabledContainerColor = Color(0x337514FF),
            ),
        ) {
            Text(text = "拍摄", color = Color.White, fontSize = 16.sp)
        }
    }
}
