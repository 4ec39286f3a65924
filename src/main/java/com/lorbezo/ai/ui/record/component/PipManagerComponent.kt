/*
 * Shows a picture-in-picture panel: a scrollable list of the non-deleted subtitles, a side column
 * of inserted clip cards lined up with the rows they cover, and a button that sends a contiguous
 * range of selected rows to the callback. Playback time picks the highlighted row, and the list
 * auto-scrolls to it unless the user is dragging. A drag pauses playback and reports each new top
 * row through onItemClick. The clip column reads the same LazyListState and turns its index and
 * offset into pixels, which only works because every subtitle row has the same fixed height.
 */
package com.lorbezo.ai.ui.record.component

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsDraggedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lorbezo.ai.R
import com.lorbezo.ai.bean.ClipsInfo
import com.lorbezo.ai.bean.SubtitleInfo
import com.lorbezo.ai.ui.pip.PipUpdateManager
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.withContext

/**
 * Fixed height for every subtitle row, also passed to the clip column; the column's pixel math
 * assumes each list item is exactly this tall, so rows must not grow or shrink.
 */
private val PIP_SUBTITLE_ROW_HEIGHT = 48.dp

/**
 * 画中画字幕面板。
 *
 * @param initialSubtitles            字幕列表（已删除的条目会被过滤掉）
 * @param initialIsPlaying            初始播放状态
 * @param currentPlaybackTimeProvider 当前播放时间（毫秒），用于高亮对应字幕
 * @param clips                       已插入的画中画片段
 */
@Composable
fun PipManagerComponent(
    modifier: Modifier = Modifier,
    initialSubtitles: List<SubtitleInfo>,
    initialIsPlaying: Boolean = false,
    currentPlaybackTimeProvider: () -> Long = { 0L },
    clips: List<ClipsInfo> = emptyList(),
    callback: PipManagerCallback? = null
) {
    val context = LocalContext.current
    val subtitlesList = remember(initialSubtitles) {
        initialSubtitles.filter { !it.isDeleted }
    }

    // Local copy of the play state, reset whenever the caller passes a different initialIsPlaying;
    // local toggles are reported back through onPlayPauseClicked.
    var isPlaying by remember(initialIsPlaying) { mutableStateOf(initialIsPlaying) }
    // Holds positions in the filtered list, so it starts empty again whenever that list changes
    // and old indices could point at other rows.
    val selectedIndices = remember(subtitlesList) { mutableStateListOf<Int>() }

    // 在 [subtitlesList] 中已属于某条 clip 覆盖区间的下标集合（用于置灰）
    val occupiedIndices = remember(subtitlesList, clips) {
        // Recomputed only when the filtered list or the clips change; rows in this set are drawn
        // dimmed, but they can still be selected.
        PipUpdateManager.computeOccupiedIndices(subtitlesList, clips)
    }

    val listState = rememberLazyListState()
    // True only while a finger drags the list, not during animateScrollToItem, which is how user
    // scrolls are told apart from the automatic follow below.
    val isDragged by listState.interactionSource.collectIsDraggedAsState()
    // Set when a drag starts and cleared when all scrolling, including the fling after release,
    // has stopped; it gates both the row reports and the auto-follow.
    var isUserScrolling by remember { mutableStateOf(false) }

    // 当用户手动拖动列表时暂停播放
    LaunchedEffect(isDragged) {
        // Pauses only if the panel thinks it is playing, so a drag while already paused sends no
        // extra callback.
        if (isDragged) {
            isUserScrolling = true
            if (isPlaying) {
                isPlaying = false
                callback?.onPlayPauseClicked(isPlaying)
            }
        }
    }
    
    LaunchedEffect(listState.isScrollInProgress) {
        // isScrollInProgress also covers the fling after a drag, so the flag stays true until the
        // list fully settles.
        if (!listState.isScrollInProgress) {
            // 滚动结束，重置用户滚动标志
            isUserScrolling = false
        }
    }
    
    // 用户滑动时，首个可见行变化后通知业务层定位
    val latestSubtitles by rememberUpdatedState(subtitlesList)
    val latestCallback by rememberUpdatedState(callback)
    // Keyed on listState, so one collector runs for the life of the list; rememberUpdatedState
    // lets it see the newest list and callback without restarting.
    LaunchedEffect(listState) {
        snapshotFlow { listState.firstVisibleItemIndex }
            .distinctUntilChanged()
            .collectLatest { index ->
                if (isUserScrolling && index in latestSubtitles.indices) {
                    // Called for each new first-visible index the flow observes while the user
                    // scrolls, e.g. a drag from row 2 to row 5 can report 3, 4 and 5, so the
                    // caller can seek along with the finger.
                    latestCallback?.onItemClick(index)
                }
            }
    }

    // 当前视频播放时间对应的行 index（用于高亮）
    val currentSubtitleIndex by remember(subtitlesList) {
        // derivedStateOf recomputes only when snapshot state read inside the provider changes, so
        // the highlight moves only if currentPlaybackTimeProvider reads Compose state; the
        // remembered lambda is the one passed when subtitlesList last changed.
        derivedStateOf {
            // Ranges are half-open: with rows 1000–2500 and 2500–4000 ms, time 2500 matches the
            // second row, and a time inside no range gives -1.
            val currentTime = currentPlaybackTimeProvider()
            subtitlesList.indexOfFirst { info ->
                currentTime >= info.start_time && currentTime < info.end_time
            }
        }
    }

    // 每次视频时间进入新字幕范围或播放状态变化 -> 同步列表到对应位置 (用户滚动进行中时不触发)
    LaunchedEffect(currentSubtitleIndex, isPlaying, isUserScrolling) {
        // isUserScrolling is a key, so when a user scroll ends this runs again and returns the
        // list to the highlighted row. No scroll happens while no row matches (-1).
        if (!isUserScrolling && currentSubtitleIndex != -1) {
            // Skips the animation when the highlighted row already sits flush at the top, so
            // repeated runs don't restart a scroll that is not needed.
            if (listState.firstVisibleItemIndex != currentSubtitleIndex || listState.firstVisibleItemScrollOffset > 0) {
                listState.animateScrollToItem(currentSubtitleIndex, scrollOffset = 0)
            }
        }
    }

    // Texts
    val themeBlue = Color(0xFF7514FF)
    // Copying the state list reads it during composition, so selection changes recompose; remember
    // compares the copies by content, so the label text is rebuilt only when the selection
    // actually changes.
    val selectedCount = selectedIndices.toList()
    val selectedText = remember(selectedCount) { "已选${selectedIndices.size}行" }
    val isDisabled = selectedCount.isEmpty()

    // Main Panel Background
    Box(
        modifier = modifier
            .fillMaxWidth()
            .heightIn(min = 384.dp)
            .wrapContentHeight()
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
                onClick = { /* 拦截点击 */ }
            ),
        contentAlignment = Alignment.TopStart
    ) {
        // The outer Box's clickable has no indication and an empty handler, so taps anywhere on
        // the panel are consumed and never reach views behind it; this inner Box draws the
        // translucent sheet with rounded top corners.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 384.dp)
                .wrapContentHeight()
                .align(Alignment.BottomCenter)
                .background(
                    Color(0xCC000000),
                    RoundedCornerShape(topStart = 10.dp, topEnd = 10.dp)
                ),
            contentAlignment = Alignment.TopStart
        ) {
            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // Header
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 12.dp, vertical = 14.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.SpaceBetween
                ) {
                    // The header text depends only on whether any clips exist.
                    Text(
                        text = if (clips.isEmpty()) "勾选添加画中画" else "勾选字幕添加画中画",
                        color = Color.White,
                        fontSize = 14.sp,
                    )

                    // Play/Pause Icon
                    Image(
                        painter = painterResource(if (isPlaying) R.mipmap.ic_audio_icon_pause else R.mipmap.ic_audio_icon_play),
                        contentDescription = null,
                        modifier = Modifier
                            .size(24.dp)
                            .clickable {
                                // Flips only the local state and reports the new value; the panel
                                // does not check that playback really changed.
                                isPlaying = !isPlaying
                                callback?.onPlayPauseClicked(isPlaying)
                            }
                    )

                    // Text and arrow share one clickable Row, so a tap on either collapses the
                    // panel.
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.Start,
                        modifier = Modifier.clickable { callback?.onCollapseClicked() }
                    ) {
                        Text("收起", color = Color.White, fontSize = 14.sp)
                        Spacer(modifier = Modifier.width(2.dp))
                        Image(painter = painterResource(R.mipmap.icon_line_down), contentDescription = null, modifier = Modifier.size(24.dp))
                    }
                }

                // List — 外层 Row：左列字幕列表(LazyColumn) + 右列插入块放置区，
                // 共享同一 listState，整体滚动；右列绝对定位让插入块纵向跨越被覆盖的字幕行。
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(260.dp),
                    verticalAlignment = Alignment.Top,
                    horizontalArrangement = Arrangement.Start,
                ) {
                    // The 60dp bottom padding lets the last rows scroll up past the bottom edge;
                    // it adds space only after the last item, so the top-based math in the clip
                    // column is unaffected.
                    LazyColumn(
                        modifier = Modifier
                            .weight(1f)
                            .fillMaxHeight(),
                        state = listState,
                        contentPadding = PaddingValues(bottom = 60.dp)
                    ) {
                        // index is the position in the filtered list, not in initialSubtitles, and
                        // every callback receives it in that form.
                        itemsIndexed(subtitlesList) { index, info ->
                            PipSubtitleRow(
                                info = info,
                                themeColor = themeBlue,
                                isHighlight = index == currentSubtitleIndex,
                                isSelected = selectedIndices.contains(index),
                                isOccupied = occupiedIndices.contains(index),
                                onSelectionChange = {
                                    toggleRangeSelection(selectedIndices, index)
                                },
                                onItemClick = {
                                    callback?.onItemClick(index)
                                }
                            )
                        }
                    }

                    // The clip column takes 96dp from the list's width only when clips exist;
                    // otherwise the subtitle list fills the whole row.
                    if (clips.isNotEmpty()) {
                        PipInsertionGutter(
                            clips = clips,
                            displayList = subtitlesList,
                            listState = listState,
                            rowHeight = PIP_SUBTITLE_ROW_HEIGHT,
                            onDelete = { clip -> callback?.onDeleteClip(clip) },
                            modifier = Modifier
                                .width(96.dp)
                                .fillMaxHeight()
                                .padding(end = 12.dp),
                        )
                    }
                }

                // Button Area
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 27.dp)
                        .padding(top = 24.dp, bottom = 40.dp),
                    verticalAlignment = Alignment.Top,
                    horizontalArrangement = Arrangement.Center
                ) {
                    // Grey and unclickable while nothing is selected, which also keeps the first()
                    // calls below from running on an empty selection.
                    val btnColor = if (isDisabled) Color(0xFFCCCCCC) else themeBlue
                    Box(
                        modifier = Modifier
                            .width(220.dp)
                            .height(36.dp)
                            .clip(CircleShape)
                            .background(btnColor)
                            .clickable(enabled = !isDisabled) {
                                // toggleRangeSelection keeps the selection contiguous, so first
                                // and last bound the whole range: selected {5, 3, 4} gives rows 3
                                // to 5, start_time of row 3 and end_time of row 5.
                                val firstIndex = selectedIndices.sorted().first()
                                val lastIndex = selectedIndices.sorted().last()

                                val startTime = subtitlesList[firstIndex].start_time
                                val endTime = subtitlesList[lastIndex].end_time

                                // 提取选中范围内的真实 SubtitleInfo 喂给业务层处理
                                val selectedItems = selectedIndices.sorted().map { subtitlesList[it] }

                                // The items reach the callback in ascending row order, matching
                                // the time span from startTime to endTime.
                                callback?.onAddPipClicked(startTime, endTime, selectedItems)
                            },
                        contentAlignment = androidx.compose.ui.Alignment.Center
                    ) {
                        // 按钮文字
                        Text(
                            text = "添加画中画（${selectedText}）",
                            color = Color.White,
                            fontSize = 14.sp,
                        )
                    }
                }
            }
        }
    }
}


/**
 * Draws one fixed-height subtitle row: a checkbox icon with its own click target for selection,
 * the start time, an optional type tag and the text. A tap anywhere else on the row goes to
 * onItemClick. Highlighted rows get a faint white background, and occupied rows fade their time
 * and text to 40% of normal opacity.
 */
@Composable
internal fun PipSubtitleRow(
    info: SubtitleInfo,
    themeColor: Color,
    isHighlight: Boolean,
    isSelected: Boolean,
    isOccupied: Boolean,
    onSelectionChange: () -> Unit,
    onItemClick: () -> Unit,
) {
    val bgColor = if (isHighlight) Color(0x1CFFFFFF) else Color.Transparent
    // 已被画中画 clips 占用的字幕置灰
    val contentAlpha = if (isOccupied) 0.4f else 1f
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(PIP_SUBTITLE_ROW_HEIGHT)
            .background(bgColor)
            .clickable(onClick = onItemClick)
            .padding(horizontal = 24.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        // The icon's own clickable takes the tap first, so tapping the checkbox changes the
        // selection and does not also fire onItemClick.
        Image(
            painter = painterResource(if (isSelected) R.mipmap.icon_login_slect_down else R.mipmap.icon_login_slect_nor),
            contentDescription = null,
            modifier = Modifier
                .size(16.dp)
                .clickable(onClick = onSelectionChange)
        )
        Spacer(modifier = Modifier.width(8.dp))
        // copy replaces the colour's own alpha, so the time shows at 0.45 opacity, or 0.45 × 0.4 =
        // 0.18 on occupied rows.
        Text("${formatTimeShort(info.start_time)}", color = Color(0x73FFFFFF).copy(alpha = 0.45f * contentAlpha), fontSize = 12.sp)
        Spacer(modifier = Modifier.width(12.dp))

        // Tags
        when (info.type) {
            // Types 1, 2 and 3 each add a 16dp-high tag image and an 8dp spacer; any other type
            // shows no tag.
            1 -> { // 无声
                Image(painter = painterResource(R.mipmap.icon_tag_wusheng), contentDescription = null, modifier = Modifier.height(16.dp), contentScale = ContentScale.FillHeight)
                Spacer(modifier = Modifier.width(8.dp))
            }
            2 -> { // 语气
                Image(painter = painterResource(R.mipmap.icon_tag_yuqi), contentDescription = null, modifier = Modifier.height(16.dp), contentScale = ContentScale.FillHeight)
                Spacer(modifier = Modifier.width(8.dp))
            }
            3 -> { // 重复
                Image(painter = painterResource(R.mipmap.icon_tag_chongfu), contentDescription = null, modifier = Modifier.height(16.dp), contentScale = ContentScale.FillHeight)
                Spacer(modifier = Modifier.width(8.dp))
            }
        }

        val textColor = if (isSelected) themeColor else Color.White
        // Type 1 rows show their length instead of text, e.g. 1000 to 3500 ms gives 2.5 s, printed
        // as "2.50S"; the format uses the default locale.
        val textContent = if (info.type == 1) {
            val durationSec = (info.end_time - info.start_time) / 1000f
            "%.2fS".format(durationSec)
        } else {
            info.text ?: ""
        }
        // At most two lines, cut off with an ellipsis, because the row height is fixed at 48dp.
        Text(text = textContent, color = textColor.copy(alpha = contentAlpha), fontSize = 16.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
    }
}

/**
 * 字幕列表右侧的"插入块放置区"。
 *
 * 设计要点：
 * 1. **与列表共享同一个 LazyListState**，整体滚动 = 同步滚动。
 * 2. **每个插入块通过 offset 定位**，相对当前可见区顶部位移。
 * 3. Y 位置 = `首个覆盖行下标 * rowHeight - (firstVisibleItemIndex * rowHeight + firstVisibleItemScrollOffset)`，
 *    与 LazyColumn 的滚动路径一致。
 * 4. 整列外包 `clipToBounds`，超出可视区域自动裁剪，滚动时不会越界。
 */
@Composable
private fun PipInsertionGutter(
    clips: List<ClipsInfo>,
    displayList: List<SubtitleInfo>,
    listState: LazyListState,
    rowHeight: Dp,
    onDelete: (ClipsInfo) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Converts the shared row height to pixels so card positions match the list's scroll offsets,
    // which LazyListState reports in pixels.
    val density = LocalDensity.current
    val rowHeightPx = with(density) { rowHeight.toPx() }

    // 同步字幕列表的整体滚动偏移（px）
    val totalScrollPx by remember(rowHeightPx) {
        // Total scrolled distance, assuming every row is rowHeightPx tall: at density 3, a row is
        // 144px, so first visible index 3 with a 10px offset gives 3 × 144 + 10 = 442px.
        derivedStateOf {
            listState.firstVisibleItemIndex * rowHeightPx +
                    listState.firstVisibleItemScrollOffset
        }
    }

    Box(
        modifier = modifier.clipToBounds(),
        contentAlignment = Alignment.TopStart,
    ) {
        clips.forEach { clip ->
            val covered = PipUpdateManager.coveredSubtitleIndices(clip, displayList)
            // Clips that cover no row in the filtered list get no card.
            if (covered.isEmpty()) return@forEach
            val firstIdx = covered.first()
            // The card spans from the first to the last covered row, inclusive: covered rows 4, 5
            // and 6 give 3; the minimum of 1 keeps the height from dropping to zero or below.
            val coveredCount = (covered.last() - firstIdx + 1).coerceAtLeast(1)

            // 绝对 Y = 块顶对应的字幕行 - 当前整体滚动偏移
            val top = firstIdx * rowHeightPx - totalScrollPx

            PipInsertionCard(
                clip = clip,
                rowCount = coveredCount,
                rowHeight = rowHeight,
                onDelete = { onDelete(clip) },
                modifier = Modifier
                    .fillMaxWidth()
                    .offset {
                        // top is computed during composition from totalScrollPx, so each scroll
                        // step recomposes the column and moves the card; with firstIdx 5 and the
                        // numbers above, top is 720 − 442 = 278px, and cards above or below the
                        // visible area are clipped.
                        IntOffset(0, top.roundToInt())
                    },
            )
        }
    }
}

/**
 * 单个画中画插入块。
 *
 * - 左侧显示首帧/缩略预览 + 右侧「删除」按钮（点击回调 [onDelete]）。
 * - 仅当 clip 是 video 时给 MediaMetadataRetriever 取首帧，其余直接 BitmapFactory 解码；
 *   解码失败时只显示占位灰色背景。
 * - rowCount：跨越的字幕行数，决定卡片高度。
 */
@Composable
private fun PipInsertionCard(
    clip: ClipsInfo,
    rowCount: Int,
    rowHeight: Dp,
    onDelete: () -> Unit,
    modifier: Modifier = Modifier
) {
    // Card height matches the rows it spans, e.g. 3 rows × 48dp = 144dp, so its edges line up with
    // the subtitle rows.
    val totalHeight = rowHeight * rowCount
    val mediaUrl = clip.mediaUrl
    val isVideo = clip.isVideo()

    // 异步加载首帧/缩略：在 IO 线程解码返回 Bitmap。
    val firstFrame by produceState<android.graphics.Bitmap?>(
        initialValue = null,
        key1 = mediaUrl,
        key2 = isVideo,
    ) {
        // Decoding runs on the IO dispatcher and restarts when mediaUrl or isVideo changes; the
        // value is null until loading ends and stays null if loading fails, so only the grey tiles
        // show.
        value = withContext(Dispatchers.IO) {
            loadFirstFrame(mediaUrl, isVideo)
        }
    }

    Box(
        modifier = modifier.height(totalHeight),
        contentAlignment = Alignment.TopStart,
    ) {
        Row(
            modifier = Modifier.fillMaxSize(),
            verticalAlignment = Alignment.Top,
            horizontalArrangement = Arrangement.Start,
        ) {
            Column(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxHeight(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // One equal-weight tile per covered row, each drawing the same bitmap cropped to
                // fill, so a three-row clip shows three stacked copies.
                repeat(rowCount) {
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .weight(1f)
                            .padding(2.dp)
                            .clip(RoundedCornerShape(4.dp))
                            .background(Color(0xFF2A2A2A)),
                        contentAlignment = Alignment.Center,
                    ) {
                        firstFrame?.let { bitmap ->
                            Image(
                                bitmap = bitmap.asImageBitmap(),
                                contentDescription = null,
                                modifier = Modifier.fillMaxSize(),
                                contentScale = ContentScale.Crop,
                            )
                        }
                    }
                }
            }

            // 删除按钮
            Box(
                modifier = Modifier
                    .width(40.dp)
                    .fillMaxHeight()
                    .padding(2.dp)
                    .clip(
                        RoundedCornerShape(
                            topStart = 0.dp,
                            topEnd = 4.dp,
                            bottomEnd = 4.dp,
                            bottomStart = 0.dp,
                        ),
                    )
                    .background(Color(0xFF7514FF))
                    .clickable { onDelete() },
                contentAlignment = Alignment.Center,
            ) {
                // The delete target runs the full card height at a fixed 40dp width, with rounded
                // corners only on its outer side.
                Image(
                    painter = painterResource(com.lorbezo.ai.R.mipmap.ic_digital_delete),
                    contentDescription = "删除",
                    modifier = Modifier.size(20.dp),
                )
            }
        }
    }
}

// ===================== 工具 =====================

internal fun loadFirstFrame(path: String, isVideo: Boolean): android.graphics.Bitmap? {
    // Returns null at once for an empty path, without trying to decode anything.
    if (path.isEmpty()) return null
    // Any Throwable from the retriever or the decoder becomes null, so a bad file leaves the card
    // without an image instead of crashing the loader.
    return try {
        if (isVideo) {
            val retriever = android.media.MediaMetadataRetriever()
            try {
                retriever.setDataSource(path)
                // Asks for the frame nearest to time 0 µs; this can itself return null if no frame
                // is found.
                retriever.getFrameAtTime(0, android.media.MediaMetadataRetriever.OPTION_CLOSEST)
            } finally {
                // Release is always attempted, and a failure inside it is swallowed so it cannot
                // replace the frame result or the original error.
                runCatching { retriever.release() }
            }
        } else {
            // 图片：轻量解码（取原尺寸的 1/2 节省内存，列表做 Crop 不影响视觉）
            val opts = android.graphics.BitmapFactory.Options().apply { inSampleSize = 2 }
            // inSampleSize 2 halves each side, a quarter of the pixels; if that decode gives null,
            // the file is decoded once more at full size.
            android.graphics.BitmapFactory.decodeFile(path, opts)
                ?: android.graphics.BitmapFactory.decodeFile(path)
        }
    } catch (_: Throwable) {
        null
    }
}

/**
 * 选中逻辑（保持选中区间连续）：
 *  - 已选：只有首/尾可被反选；中间项返回 false，保持不变。
 *  - 未选：
 *      · 已有选中 A...B：扩展到 [min(A,idx), max(B,idx)]；
 *      · 首次选择：直接追加。
 * 返回 true 表示 selectedIndices 被修改。
 */
internal fun toggleRangeSelection(
    selected: SnapshotStateList<Int>,
    index: Int,
): Boolean {
    // For a selected index, only the current ends can be removed: with {3, 4, 5}, toggling 4
    // changes nothing and returns false, toggling 5 leaves {3, 4}, and a single selected row can
    // always be cleared.
    if (selected.contains(index)) {
        // 仅允许反选两端（首/尾）
        return if (index == selected.minOrNull() || index == selected.maxOrNull()) {
            selected.remove(index); true
        } else false
    }
    // With nothing selected, the first tap picks just that row.
    if (selected.isEmpty()) {
        selected.add(index)
        return true
    }
    // A new index stretches the range to include it: {3, 4} plus 7 becomes 3 to 7, and {3, 4} plus
    // 1 becomes 1 to 4, so rows in between are selected too.
    val newMin = minOf(selected.min(), index)
    val newMax = maxOf(selected.max(), index)
    val range = (newMin..newMax).toList()
    // The list is cleared and refilled in ascending order, which keeps it contiguous and sorted
    // for the add button.
    selected.clear()
    selected.addAll(range)
    return true
}

/**
 * Whole seconds, rounded down by integer division: 125999 ms gives 125 s, shown as "02:05".
 */
internal fun formatTimeShort(ms: Long): String {
    val totalSec = ms / 1000
    // Minutes never roll over into hours, so 3725000 ms gives "62:05".
    val min = totalSec / 60
    val sec = totalSec % 60
    return "%02d:%02d".format(min, sec)
}
