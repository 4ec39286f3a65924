package com.lorbezo.ai.ui.cover

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lorbezo.ai.R
import com.lorbezo.ai.ui.compose.extensions.clickableNoIndication
import com.lorbezo.ai.util.ToastUtil

/**
 * Bottom sheet editing one text per config; texts and configs share indices. Edits go into texts
 * right away, and every close path (keyboard hidden, tap outside, 收起) trims title fields with
 * removeTrailingCommaOnce before calling onDismiss.
 */
@Composable
private fun PagTextEditorPanel(
    configs: List<CoverConfig>,
    texts: SnapshotStateList<String>,
    onRestore: () -> Unit,
    onDismiss: () -> Unit
) {
    val context = LocalContext.current
    val density = LocalDensity.current
    val imeInsets = WindowInsets.ime.getBottom(density)
    val focusRequester = remember { FocusRequester() }
    // 标记键盘是否曾经显示，避免初始未收起误触关闭
    val keyboardShown = remember { mutableStateOf(false) }

    // 为每个可编辑字段维护独立的 TextFieldValue，确保光标与输入稳定
    val fieldValues = remember(configs, texts.size) {
        // Keyed on configs and texts.size, so typing into texts does not rebuild this list and
        // reset the cursor; a change in count or configs rebuilds it with each cursor at the end.
        mutableStateListOf<TextFieldValue>().apply {
            configs.forEachIndexed { idx, _ ->
                val value = texts.getOrNull(idx).orEmpty()
                add(TextFieldValue(value, TextRange(value.length)))
            }
        }
    }

    // 监听软键盘从打开到收起的变化，只有在“曾经显示过”之后收起才触发关闭，避免启动时键盘高度为 0 的误判
    LaunchedEffect(imeInsets) {
        // imeInsets is in pixels and is 0 before the keyboard first opens, so a 0 only closes the
        // panel after a positive height has been seen.
        if (imeInsets > 0) {
            keyboardShown.value = true
        } else if (keyboardShown.value) {
            // 键盘收起后，自动提交文本并关闭面板

            // 收起前，同样将最新的 fieldValues 同步到 texts
            configs.forEachIndexed { idx, cfg ->
                fieldValues.getOrNull(idx)?.let { f ->
                    val normalized = if (isTitleCoverField(cfg.fieldName)) {
                        removeTrailingCommaOnce(f.text)
                    } else {
                        f.text
                    }
                    // Indices past the end of texts are not written, so no entries are ever added
                    // to texts here.
                    if (idx < texts.size) texts[idx] = normalized
                    if (idx < fieldValues.size) {
                        fieldValues[idx] = f.copy(
                            text = normalized,
                            selection = TextRange(normalized.length)
                        )
                    }
                }
            }
            // Runs only after every field has been written back, so the caller sees the trimmed
            // texts.
            onDismiss()
        }
    }

    // 进入自动弹出键盘
    LaunchedEffect(Unit) {
        // Reset before requesting focus so a keyboard height seen earlier cannot count as "shown".
        keyboardShown.value = false
        // Focus goes to the field at config index 0, the only one bound to focusRequester.
        focusRequester.requestFocus()
    }

    // 外层全屏可点击关闭面板
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0x00000000))
            .clickable(
                indication = null,
                interactionSource = remember { MutableInteractionSource() }
            ) {
                // 点击边缘时，同步并提交当前输入
                configs.forEachIndexed { idx, cfg ->
                    fieldValues.getOrNull(idx)?.let { f ->
                        val normalized = if (isTitleCoverField(cfg.fieldName)) {
                            removeTrailingCommaOnce(f.text)
                        } else {
                            f.text
                        }
                        if (idx < texts.size) texts[idx] = normalized
                        if (idx < fieldValues.size) {
                            fieldValues[idx] = f.copy(
                                text = normalized,
                                selection = TextRange(normalized.length)
                            )
                        }
                    }
                }
                onDismiss()
            },
        contentAlignment = Alignment.BottomCenter
    ) {
        // 底部编辑面板
        val activeBackgroundColor = Color(0xE64A4A4A)
        val panelColor = Color(0xCC000000)
        // The empty clickable consumes taps inside the panel so they never reach the outer Box,
        // which would sync and close.
        Column(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .fillMaxWidth()
                // 将编辑面板整体上移与键盘顶部对齐
                .padding(bottom = with(LocalDensity.current) { imeInsets.toDp() })
                .background(panelColor, RoundedCornerShape(topStart = 10.dp, topEnd = 10.dp))
                .clickable(indication = null, interactionSource = remember { MutableInteractionSource() }) { }
                .padding(12.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // 顶部工具行：还原/收起
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // 还原
                Row(
                    modifier = Modifier.clickableNoIndication {
                        // onRestore is expected to rewrite texts; fieldValues is then rebuilt from
                        // texts with each cursor at the end, otherwise the fields would keep
                        // showing the old text.
                        onRestore()
                        // 还原后同步到 fieldValues 保持光标与内容
                        configs.forEachIndexed { idx, _ ->
                            if (idx < fieldValues.size) {
                                val t = texts.getOrNull(idx).orEmpty()
                                fieldValues[idx] = TextFieldValue(t, TextRange(t.length))
                            }
                        }
                    },
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start
                ) {
                    Image(
                        painter = painterResource(id = R.mipmap.icon_cover_reset),
                        contentDescription = "还原",
                        modifier = Modifier.size(24.dp)
                    )
                    Spacer(Modifier.width(4.dp))
                    Text(text = "还原", color = Color.White, fontSize = 14.sp)
                }
                // 收起
                Row(
                    modifier = Modifier.clickableNoIndication {
                        // The toast shows first, then the same write-back as the other close paths
                        // runs before onDismiss.
                        ToastUtil.showShortMessage(context,"轻点屏幕进行编辑")
                        // 收起前，将 fieldValues 的最新文本和光标同步到 texts，避免丢失
                        configs.forEachIndexed { idx, cfg ->
                            fieldValues.getOrNull(idx)?.let { f ->
                                val normalized = if (isTitleCoverField(cfg.fieldName)) {
                                    removeTrailingCommaOnce(f.text)
                                } else {
                                    f.text
                                }
                                if (idx < texts.size) texts[idx] = normalized
                                if (idx < fieldValues.size) {
                                    fieldValues[idx] = f.copy(
                                        text = normalized,
                                        selection = TextRange(normalized.length)
                                    )
                                }
                            }
                        }
                        onDismiss()
                    },
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start
                ) {
                    Text(text = "收起", color = Color.White, fontSize = 14.sp)
                    Spacer(Modifier.width(2.dp))
                    Image(
                        painter = painterResource(id = R.mipmap.icon_line_down),
                        contentDescription = "收起",
                        modifier = Modifier.size(24.dp)
                    )
                }
            }

            Spacer(Modifier.height(16.dp))

            // 文本编辑列表（使用 BasicTextField 实现简洁输入）
            var focusedIndex by remember { mutableStateOf(-1) }
            // Image configs are skipped, but index still counts them, so each field reads and
            // writes texts at its config index, not its visible position.
            configs.forEachIndexed { index, config ->
                // 仅当配置非图片类型时显示
                if (!isImageConfig(config)) {
                    val content = texts.getOrNull(index) ?: config.fieldName.orEmpty().ifEmpty {
                        config.defaultValue.orEmpty()
                    }
                    val itemModifier = Modifier
                        .fillMaxWidth()
                        .height(40.dp)
                    val borderColor = Color.White
                    // focusedIndex is only set when a field gains focus and never cleared, so the
                    // border stays on the last focused field until another gains focus.
                    val highlightBg = if (focusedIndex == index) Modifier
                        .border(1.dp, borderColor, RoundedCornerShape(8.dp))
                        .background(activeBackgroundColor, RoundedCornerShape(8.dp))
                    else Modifier
                        .background(activeBackgroundColor, RoundedCornerShape(8.dp))

                    // 背景容器，聚焦时显示白色边框
                    Box(
                        modifier = itemModifier
                            .then(highlightBg)
                            .padding(horizontal = 12.dp),
                        contentAlignment = Alignment.CenterStart
                    ) {
                        // The fallback is only used when fieldValues has no entry at this index;
                        // it takes texts, then fieldName, then defaultValue.
                        val valueState = fieldValues.getOrNull(index)
                            ?: TextFieldValue(content, TextRange(content.length))
                        BasicTextField(
                            value = valueState,
                                onValueChange = { newText ->
                                    val normalized = if (isTitleCoverField(config.fieldName)) {
                                        removeTrailingCommaOnce(newText.text)
                                    } else {
                                        newText.text
                                    }
                                    if (index < texts.size) texts[index] = normalized
                                    if (index < fieldValues.size) {
                                        // Clamp only when normalizing shortened the text. Example:
                                        // "abc," with the cursor at 4 becomes "abc", so the cursor
                                        // is clamped to 3.
                                        val adjustedSelection = if (normalized.length != newText.text.length) {
                                            // 若去除了逗号，将光标夹紧到新文本长度以内
                                            TextRange(
                                                start = newText.selection.start.coerceAtMost(normalized.length),
                                                end = newText.selection.end.coerceAtMost(normalized.length)
                                            )
                                        } else newText.selection
                                        fieldValues[index] = newText.copy(
                                            text = normalized,
                                            selection = adjustedSelection
                                        )
                                    }
                                },
                            singleLine = false,
                            cursorBrush = SolidColor(Color(0xFF0967FF)),
                            textStyle = TextStyle(color = Color.White, fontSize = 16.sp),
                            modifier = Modifier
                                .fillMaxWidth()
                                // 仅第一个输入框绑定 focusRequester，用于进入时自动聚焦
                                .then(if (index == 0) Modifier.focusRequester(focusRequester) else Modifier)
                            .onFocusChanged { st -> if (st.isFocused) focusedIndex = index }
                        )
                    }

                    // Adds 10dp of space between fields, with none after the last config.
                    if (index != configs.lastIndex) {
                        Spacer(Modifier.height(10.dp))
                    }
                }
            }
        }
    }
}
