/*
 * Builds the second crop step for a picture-in-picture video: a preview where the user pinches and
 * drags the video behind a fixed-ratio crop frame, and a thumbnail strip below where the user
 * slides a fixed-length time window. PipVideoCropScreen reads the video path, thumbnails and
 * subtitle length from the shared view model, probes the video duration off the main thread, and
 * holds the trim start, scale, offsets and play flag. ZoomablePipVideo and VideoSegmentPicker
 * receive those values as parameters and report changes back through callbacks. Tapping the done
 * label packs the current state into a PipVideoCropResult passed to onCropped.
 */
package com.lorbezo.ai.ui.pip

import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.net.Uri
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.ui.PlayerView
import com.google.android.exoplayer2.video.VideoSize
import com.lorbezo.ai.R
import com.lorbezo.ai.ui.compose.extensions.clickableNoIndication
import java.io.File
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext

/**
 * Holds every value that ends up in the crop result; the two child composables only display it and
 * send updates up through lambdas, so the result is built from whatever they last reported.
 */
@Composable
fun PipVideoCropScreen(
    sharedViewModel: PipDesignSharedViewModel,
    onBackClick: () -> Unit,
    onCropped: (PipVideoCropResult) -> Unit
) {
    val context = LocalContext.current
    
    val selectedTemplate = sharedViewModel.selectedTemplate.collectAsState()
    val albumVideoPath = sharedViewModel.albumVideoPath.collectAsState()
    val subtitleDurationMs = sharedViewModel.subtitleDurationMs.collectAsState()

    // 基本状态
    val targetRatio = rememberPipCropRatio(selectedTemplate.value)
    // Filled by ZoomablePipVideo with its measured pixel size, so the result records the frame
    // that the scale and offsets were measured against.
    val containerSize = remember { mutableStateOf(IntSize.Zero) }
    // Scale and offsets mirror what ZoomablePipVideo reports after each gesture or clamp; they are
    // passed back down only as initial values, which that composable reads once per video path.
    val scale = remember { mutableStateOf(1f) }
    val offsetX = remember { mutableStateOf(0f) }
    val offsetY = remember { mutableStateOf(0f) }
    // Start of the selected window in milliseconds; VideoSegmentPicker keeps it within 0 to the
    // duration minus the window length.
    val trimStartMs = remember { mutableStateOf(0L) }

    // 播放控制（进入页面自动播放，点击暂停/播放）
    val isPlaying = remember { mutableStateOf(false) }
    // Written about every 40 ms by the preview's polling loop and read by the picker to place its
    // indicator line.
    val playbackProgress = remember { mutableStateOf(0f) } // 当前窗口内播放进度 0..1

    val videoFrames = sharedViewModel.videoFrames.collectAsState()

    // 视频路径变化时加载缩略图
    LaunchedEffect(albumVideoPath.value) {
        // Thumbnail loading runs again whenever the path changes; a null path loads nothing.
        albumVideoPath.value?.let { sharedViewModel.loadVideoFrames(it) }
    }

    // 分段选择：窗口时长固定为字幕时长（或视频时长），起点可拖动平移
    val videoDuration = produceState(initialValue = 0L, albumVideoPath.value) {
        val path = albumVideoPath.value
        // probeDuration returns 0 on any failure, which hides the picker and blocks auto-play
        // below.
        value = if (path == null) 0L else withContext(Dispatchers.IO) { probeDuration(path) }
    }
    // The window length is the subtitle length, and it counts as a real crop only when it lies in
    // 1 until the duration, e.g. 4000 ms of subtitles on a 10000 ms video; a zero or longer
    // subtitle length means the whole video is used.
    val windowDurationMs = subtitleDurationMs.value
    // 仅当视频时长 > 字幕时长时才需要裁剪窗口
    val isCropping = videoDuration.value > 0L && windowDurationMs in 1 until videoDuration.value

    // Limits auto-play to one start per screen instance; once set, the effect below returns at
    // once, so a later pause by the user is not overridden.
    val hasAutoPlayed = remember { mutableStateOf(false) }
    
    // 进入页面稍延迟后自动开始播放，留一点渲染和缩略图提取时间
    LaunchedEffect(videoDuration.value, videoFrames.value, hasAutoPlayed.value) {
        // The effect restarts whenever duration, thumbnails or this flag change, so if thumbnails
        // arrive during the 1500 ms wait, that run is cancelled and the new run takes the 300 ms
        // path.
        if (hasAutoPlayed.value || videoDuration.value <= 0L) return@LaunchedEffect
        
        // 策略：如果有缩略图，快速启动（300ms）；如果没有，等待一段时间（1.5s）收集一点兜底
        if (videoFrames.value.isNotEmpty()) {
            delay(300)
            isPlaying.value = true
            hasAutoPlayed.value = true
        } else {
            // 等待缩略图加载
            delay(1500)
            if (videoFrames.value.isEmpty()) {
                isPlaying.value = true
                hasAutoPlayed.value = true
            }
        }
    }

    // When cropping, coerceAtMost cannot change the value because isCropping already proved it
    // shorter; otherwise the window spans the whole video, at least 1 ms, so the end stays above
    // the start even when the duration probe returned 0.
    val effectiveTrimDuration = if (isCropping) windowDurationMs.coerceAtMost(videoDuration.value) else videoDuration.value.coerceAtLeast(1L)

    // Header, then the preview taking all remaining height, then the picker, which appears only
    // once a duration is known.
    Column(modifier = Modifier.fillMaxSize().background(Color.White)) {
        // 自定义头部
        Box(modifier = Modifier.fillMaxWidth().height(44.dp)) {
            Image(
                painter = painterResource(id = R.mipmap.icon_back),
                contentDescription = null,
                modifier = Modifier
                    .align(Alignment.CenterStart)
                    .size(48.dp,44.dp)
                    .padding(horizontal = 12.dp,vertical = 10.dp)
                    .clickable { onBackClick() },
                contentScale = ContentScale.Fit
            )

            Text(
                text = "裁剪2/2",
                modifier = Modifier.align(Alignment.Center),
                fontSize = 18.sp,
                color = Color(0xFF1B243E),
                fontWeight = FontWeight.Medium
            )
            
            // 右侧完成按钮
            Box(
                modifier = Modifier
                    .align(Alignment.CenterEnd)
                    .fillMaxHeight()
                    .clickableNoIndication {
                        // Does nothing until a video path exists.
                        val path = albumVideoPath.value ?: return@clickableNoIndication
                        val start = trimStartMs.value
                        // End is start plus window length, capped at the duration: a 10000 ms
                        // video with a 4000 ms window and start 6000 gives end 10000, and a failed
                        // probe (duration 0) gives start 0 and end 1.
                        val end = (start + effectiveTrimDuration).coerceAtMost(videoDuration.value.coerceAtLeast(1L))
                        onCropped(
                            PipVideoCropResult(
                                videoPath = path,
                                scale = scale.value,
                                offsetX = offsetX.value,
                                offsetY = offsetY.value,
                                containerSize = containerSize.value,
                                targetRatio = targetRatio,
                                trimStartMs = start,
                                trimEndMs = end
                            )
                        )
                    }
                    .padding(horizontal = 12.dp),
                contentAlignment = Alignment.Center
            ) {
                Text(
                    text = "完成",
                    fontSize = 14.sp ,
                    color = Color(0xFF1B243E)
                )
            }
        }
        
        // 视频预览区域
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
                .background(Color(0xFF1A1A1A))
                .clipToBounds()
        ) {
            val path = albumVideoPath.value
            if (path != null) {
                // The trim end is computed the same way as in the done handler, so the preview
                // loops exactly the range that will be returned; scale and offsets go in only as
                // starting values.
                ZoomablePipVideo(
                    videoPath = path,
                    targetRatio = targetRatio,
                    trimStartMs = trimStartMs.value,
                    trimEndMs = (trimStartMs.value + effectiveTrimDuration).coerceAtMost(videoDuration.value.coerceAtLeast(1L)),
                    initialScale = scale.value,
                    initialOffsetX = offsetX.value,
                    initialOffsetY = offsetY.value,
                    isPlaying = isPlaying.value,
                    onSizeChanged = { containerSize.value = it },
                    onTransform = { s, x, y ->
                        scale.value = s
                        offsetX.value = x
                        offsetY.value = y
                    },
                    onProgress = { p -> playbackProgress.value = p },
                    modifier = Modifier.fillMaxSize()
                )
            }
        }
        
        // 分段选择区域
        
        if (videoDuration.value > 0L) {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(Color(0xFF1A1A1A))
                    .padding(top = 8.dp, bottom = 50.dp)
            ) {
                // The window length passed here is effectiveTrimDuration, so when no crop is
                // needed the picker's maxStart is 0 and dragging leaves the start at 0.
                VideoSegmentPicker(
                        frames = videoFrames.value,
                        videoDurationMs = videoDuration.value,
                        windowDurationMs = effectiveTrimDuration,
                        trimStartMs = trimStartMs.value,
                        isPlaying = isPlaying.value,
                        progress = playbackProgress.value,
                        onTogglePlay = { isPlaying.value = !isPlaying.value },
                        onTrimStartChange = { v -> trimStartMs.value = v }
                )
            }
        }
    }
}

// 可缩放/拖动 + 裁剪框覆盖
@Composable
private fun ZoomablePipVideo(
    videoPath: String,
    targetRatio: Float,
    trimStartMs: Long,
    trimEndMs: Long,
    initialScale: Float,
    initialOffsetX: Float,
    initialOffsetY: Float,
    isPlaying: Boolean,
    onSizeChanged: (IntSize) -> Unit,
    onProgress: (Float) -> Unit = {},
    onTransform: (Float, Float, Float) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Shows the player view at contain-fit size, centered, with scale and translation applied
    // through graphicsLayer, and keeps the video covering the crop rectangle: the clamp effect and
    // the gesture handler compute the same offset bounds from container size, video size and crop
    // rect. It also loops playback inside the trim range and reports progress.
    val context = LocalContext.current
    val density = LocalDensity.current
    // Display size of the video in pixels, zero until the player reports it; everything depending
    // on it waits for non-zero values.
    val videoSize = remember(videoPath) { mutableStateOf(IntSize(0, 0)) }
    // Measured size of this composable, set from onGloballyPositioned.
    val containerSizeState = remember { mutableStateOf(IntSize.Zero) }
    // Scale and offsets are keyed on the path, so the initial values are read once per video and
    // later changes of those parameters do not reset them.
    val curScale = remember(videoPath) { mutableStateOf(initialScale) }
    val curOffsetX = remember(videoPath) { mutableStateOf(initialOffsetX) }
    val curOffsetY = remember(videoPath) { mutableStateOf(initialOffsetY) }
    // Lets the long-lived gesture handler and effects call the latest onTransform lambda without
    // being restarted.
    val onTransformState = rememberUpdatedState(onTransform)

    // One player per path: muted, repeating the whole file, paused until isPlaying turns true, and
    // prepared at once so the video size and first frame become available.
    val player = remember(videoPath) {
        ExoPlayer.Builder(context).build().apply {
            setMediaItem(MediaItem.fromUri(Uri.fromFile(File(videoPath))))
            repeatMode = Player.REPEAT_MODE_ALL
            volume = 0f
            playWhenReady = false
            videoScalingMode = C.VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING
            addListener(object : Player.Listener {
                override fun onVideoSizeChanged(videoSizeParam: VideoSize) {
                    // Multiplying by the pixel aspect ratio gives the displayed width, e.g.
                    // 1440x1080 with ratio 1.333 becomes 1920x1080; both sides are at least 1 so
                    // later divisions never divide by zero.
                    videoSize.value = IntSize(
                        width = (videoSizeParam.width * videoSizeParam.pixelWidthHeightRatio).toInt().coerceAtLeast(1),
                        height = videoSizeParam.height.coerceAtLeast(1)
                    )
                }
            })
            prepare()
        }
    }

    // Releases the player when the composable leaves or when a new path creates another player.
    DisposableEffect(player) { onDispose { player.release() } }

    // 播放状态切换
    LaunchedEffect(isPlaying, player) {
        // Maps the play flag straight onto playWhenReady; exceptions from the player are
        // swallowed.
        runCatching { player.playWhenReady = isPlaying }
    }

    // Keyed on path and ratio, so a new video or a new crop ratio applies the default zoom again.
    val hasAppliedInitialDefaults = remember(videoPath, targetRatio) { mutableStateOf(false) }

    // 初始化默认缩放，之后将缩放/偏移约束在裁剪框内
    LaunchedEffect(containerSizeState.value, videoSize.value, targetRatio) {
        val content = containerSizeState.value
        val src = videoSize.value
        val cw = content.width.toFloat()
        val ch = content.height.toFloat()
        val vw = src.width.toFloat()
        val vh = src.height.toFloat()
        // Waits until both container and video have non-zero sizes; the effect reruns when either
        // arrives.
        if (cw <= 0f || ch <= 0f || vw <= 0f || vh <= 0f) return@LaunchedEffect

        // minS is the contain-fit factor, so dispW by dispH is the video size at scale 1, e.g. a
        // 1920x1080 video in a 1000x800 box gives minS 0.5208 and 1000 by 562.5.
        val minS = min(cw / vw, ch / vh)
        val dispW = vw * minS
        val dispH = vh * minS
        val r = computeCropRectScreen(cw, ch, targetRatio)
        val minScale = computePipMinScale(dispW, dispH, r)

        // The first run with usable sizes sets the minimum scale, centers the video, reports it up
        // and skips clamping.
        if (!hasAppliedInitialDefaults.value) {
            hasAppliedInitialDefaults.value = true
            curScale.value = minScale
            curOffsetX.value = 0f
            curOffsetY.value = 0f
            onTransformState.value(curScale.value, curOffsetX.value, curOffsetY.value)
            return@LaunchedEffect
        }

        // Scale ranges from minScale up to 4, or stays at minScale if that exceeds 4.
        val maxScale = max(4f, minScale)
        val s = curScale.value.coerceIn(minScale, maxScale)
        val baseW = dispW * s
        val baseH = dispH * s

        // graphicsLayer scales around the view's center and the view starts centered in the box,
        // so the video's left edge sits at cw/2 + offset - baseW/2; keeping it at or left of
        // r.left and the right edge at or right of r.right gives these bounds, e.g. baseW 1000, cw
        // 1000, r.left 100 and r.right 900 allow offsets from -100 to 100. The vertical bounds
        // follow the same rule.
        val cxMinX = (r.right - baseW / 2f) - cw / 2f
        val cxMaxX = (r.left + baseW / 2f) - cw / 2f
        val cyMinY = (r.bottom - baseH / 2f) - ch / 2f
        val cyMaxY = (r.top + baseH / 2f) - ch / 2f

        // Sorting each pair keeps coerceIn from throwing when the scaled video is narrower or
        // shorter than the crop rect and the bounds cross.
        val minOffX = min(cxMinX, cxMaxX)
        val maxOffX = max(cxMinX, cxMaxX)
        val minOffY = min(cyMinY, cyMaxY)
        val maxOffY = max(cyMinY, cyMaxY)

        val clampedX = curOffsetX.value.coerceIn(minOffX, maxOffX)
        val clampedY = curOffsetY.value.coerceIn(minOffY, maxOffY)
        // Writes and reports only when something changed, so values already in range cause no
        // callback.
        if (s != curScale.value || clampedX != curOffsetX.value || clampedY != curOffsetY.value) {
            curScale.value = s
            curOffsetX.value = clampedX
            curOffsetY.value = clampedY
            onTransformState.value(curScale.value, curOffsetX.value, curOffsetY.value)
        }
    }

    // 进度与裁剪片段循环
    LaunchedEffect(trimStartMs, trimEndMs, player) {
        // Restarts whenever the trim range or player changes: seeks to the new start, resets
        // progress, then polls the position every 40 ms.
        runCatching { player.seekTo(trimStartMs) }
        onProgress(0f)
        while (isActive) {
            val pos = runCatching { player.currentPosition }.getOrDefault(0L)
            // An empty or inverted range skips both looping and progress updates.
            if (trimEndMs > trimStartMs) {
                // 当进入或越过结束时间，回到起点，保证仅预览裁剪片段
                if (pos >= trimEndMs) {
                    runCatching { player.seekTo(trimStartMs) }
                    onProgress(0f)
                } else {
                    // Progress is the fraction of the window played, e.g. start 2000, end 6000 and
                    // position 3000 give 0.25; a position before the start is clamped to 0.
                    val p = (pos - trimStartMs).toFloat() / (trimEndMs - trimStartMs).toFloat()
                    onProgress(p.coerceIn(0f, 1f))
                }
            }
            // This poll interval decides how far past trimEndMs playback may run before the seek
            // back.
            delay(40)
        }
    }

    val sizedModifier = modifier
        .onGloballyPositioned { coords ->
            val sz = coords.size
            // Only a real size change updates state and fires the callback.
            if (containerSizeState.value != sz) {
                containerSizeState.value = sz
                onSizeChanged(sz)
            }
        }

    BoxWithConstraints(
        modifier = sizedModifier
            .pointerInput(videoPath, targetRatio) {
                // Recomputes the same geometry as the clamp effect on every gesture event, reading
                // sizes and transform through state so it sees current values; zoom multiplies the
                // scale and pan adds to the offsets in pixels before both are clamped.
                detectTransformGestures(panZoomLock = false) { _, pan, zoom, _ ->
                    val content = containerSizeState.value
                    val src = videoSize.value
                    val cw = content.width.toFloat()
                    val ch = content.height.toFloat()
                    val vw = src.width.toFloat()
                    val vh = src.height.toFloat()
                    if (cw <= 0f || ch <= 0f || vw <= 0f || vh <= 0f) return@detectTransformGestures
                    val minS = min(cw / vw, ch / vh)
                    val dispW = vw * minS
                    val dispH = vh * minS
                    val r = computeCropRectScreen(cw, ch, targetRatio)
                    val minScale = computePipMinScale(dispW, dispH, r)
                    val maxScale = max(4f, minScale)
                    val newScale = (curScale.value * zoom).coerceIn(minScale, maxScale)
                    val baseW = dispW * newScale
                    val baseH = dispH * newScale
                    var nx = curOffsetX.value + pan.x
                    var ny = curOffsetY.value + pan.y
                    val cxMinX = (r.right - baseW / 2f) - cw / 2f
                    val cxMaxX = (r.left + baseW / 2f) - cw / 2f
                    val cyMinY = (r.bottom - baseH / 2f) - ch / 2f
                    val cyMaxY = (r.top + baseH / 2f) - ch / 2f
                    val minOffX = min(cxMinX, cxMaxX)
                    val maxOffX = max(cxMinX, cxMaxX)
                    val minOffY = min(cyMinY, cyMaxY)
                    val maxOffY = max(cyMinY, cyMaxY)
                    nx = nx.coerceIn(minOffX, maxOffX)
                    ny = ny.coerceIn(minOffY, maxOffY)
                    curScale.value = newScale
                    curOffsetX.value = nx
                    curOffsetY.value = ny
                    onTransformState.value(curScale.value, curOffsetX.value, curOffsetY.value)
                }
            },
        contentAlignment = Alignment.Center,
        propagateMinConstraints = false
    ) {
        val src = videoSize.value
        val wPx = constraints.maxWidth.toFloat()
        val hPx = constraints.maxHeight.toFloat()
        // Sizes the player view to the video's contain-fit size, converted from pixels to dp, so
        // the graphicsLayer transform starts from the same dispW by dispH used in the bounds;
        // before the video size is known the view fills the box.
        val contentSizeModifier = if (src.width > 0 && src.height > 0 && wPx > 0f && hPx > 0f) {
            val fitScale = min(wPx / src.width.toFloat(), hPx / src.height.toFloat())
            val wTarget = (src.width * fitScale).roundToInt().coerceAtLeast(1)
            val hTarget = (src.height * fitScale).roundToInt().coerceAtLeast(1)
            Modifier.size(with(density) { wTarget.toDp() }, with(density) { hTarget.toDp() })
        } else Modifier.fillMaxSize()

        // The player view is inflated from a layout resource and cast to PlayerView; update
        // reattaches the current player after recomposition.
        AndroidView(
            factory = { ctx ->
                (android.view.LayoutInflater.from(ctx)
                    .inflate(R.layout.layout_player_texture, null, false) as PlayerView)
                    .apply { this.player = player }
            },
            update = { view -> view.player = player },
            modifier = contentSizeModifier.graphicsLayer {
                // Reading the state inside graphicsLayer applies transform changes in the layer
                // without re-measuring the view.
                scaleX = curScale.value
                scaleY = curScale.value
                translationX = curOffsetX.value
                translationY = curOffsetY.value
            }
        )

        // 裁剪框叠加
        PipCropOverlay(targetRatio = targetRatio, modifier = Modifier.fillMaxSize())
    }
}

// 分段选择器：白框宽度固定为轨道 0.5W，拖动图片条以选择起点
@Composable
private fun VideoSegmentPicker(
    frames: List<Bitmap>,
    videoDurationMs: Long,
    windowDurationMs: Long,
    trimStartMs: Long,
    isPlaying: Boolean,
    progress: Float,
    onTogglePlay: () -> Unit,
    onTrimStartChange: (Long) -> Unit,
) {
    // Draws a track where a fixed white frame covers the middle half of the width and a thumbnail
    // strip, sized so the frame spans exactly windowDurationMs, slides beneath it; dragging the
    // strip changes the start time.
    val density = LocalDensity.current
    Column(modifier = Modifier.fillMaxWidth()) {
        // 播放/暂停按钮
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(bottom = 2.dp),
            contentAlignment = Alignment.Center
        ) {
            Image(
                painter = painterResource(id = if (isPlaying) R.mipmap.ic_audio_icon_pause else R.mipmap.ic_audio_icon_play),
                contentDescription = null,
                modifier = Modifier.size(24.dp).clickable { onTogglePlay() },
            )
        }

        // 选中片段时长
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(bottom = 4.dp),
            contentAlignment = Alignment.Center
        ) {
            // Shows the window length with one decimal, e.g. 4000 ms becomes 4.0s.
            Text(
                text = "${String.format("%.1fs", windowDurationMs / 1000f)}",
                color = Color.White,
                fontSize = 12.sp
            )
        }

        // 轨道区域：上下各露出 4.dp，选择框宽度 = 0.5W，左右各留 0.25W
        val trackHeight = 60.dp
        // The track is 60 dp tall; the extra 8 dp give the indicator line, which fills this box's
        // full height, 4 dp of overhang above and below the track.
        val totalHeight = trackHeight + 4.dp * 2
        BoxWithConstraints(
            modifier = Modifier
                .fillMaxWidth()
                .height(totalHeight)
        ) {
            val totalPx = with(density) { maxWidth.toPx() }
            // Nothing in the track is drawn until width, durations and at least one thumbnail
            // exist, so with no thumbnails only the button and labels show.
            if (totalPx <= 0f || videoDurationMs <= 0L || windowDurationMs <= 0L || frames.isEmpty()) {
                return@BoxWithConstraints
            }

            // With width W the track and frame are each 0.5W and each side margin 0.25W, e.g. W
            // 1000 px gives 500 and 250.
            val trackWidthPx = totalPx * 0.5f          // 轨道宽度 = 0.5W（居中）
            val leftPadPx = (totalPx - trackWidthPx) / 2f
            val windowWidthPx = trackWidthPx           // 选择框宽度 = 0.5W

            // 轨道像素宽度（整条画面素材对应的像素宽度），由窗口比例推出
            val trackStripWidthPx = ((videoDurationMs.toFloat() / windowDurationMs.toFloat())
                .coerceAtLeast(1f)) * trackWidthPx

            // 轨道图片：位置与 trimStartMs 对应
            val maxStart = (videoDurationMs - windowDurationMs).coerceAtLeast(0L)
            // The strip is video length over window length times the frame width, never narrower
            // than the frame; e.g. 10000 ms video, 4000 ms window and 500 px frame give 1250 px.
            // With start 3000 ms the strip sits at 250 - 375 = -125 px, so the frame's 250 to 750
            // px covers strip pixels 375 to 875, that is 3000 to 7000 ms.
            val baseOffsetPx = leftPadPx - (trimStartMs.toFloat() / videoDurationMs.toFloat() * trackStripWidthPx)

            // 状态：拖动时更新本地起点，并同步回写外部 trimStartMs
            val localStart = remember(totalPx, videoDurationMs, windowDurationMs) { mutableStateOf(trimStartMs.toFloat()) }

            // 轨道背景圆角
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .align(Alignment.Center)
                    .height(trackHeight)
                    .clip(RoundedCornerShape(4.dp))
                    .background(Color(0xFF2A2A2A))
            ) {
                // 轨道内可拖动的图片条（装饰 + 拖动）——严格裁剪在圆角内部
                Layout(
                    modifier = Modifier
                        .fillMaxSize()
                        .clipToBounds()
                        .pointerInput(trackStripWidthPx, videoDurationMs, windowDurationMs) {
                            // Drags move a local Float start so small deltas accumulate; it is
                            // seeded from trimStartMs only when width or durations change. Moving
                            // the strip left advances the start, e.g. 125 px on a 1250 px strip of
                            // 10000 ms adds 1000 ms, clamped to 0..maxStart. Each step and the
                            // drag end send the truncated value up.
                            detectHorizontalDragGestures(
                                onDragEnd = {
                                    onTrimStartChange(localStart.value.toLong())
                                }
                            ) { change, dragAmount ->
                                change.consume()
                                // 图片条左移 => 起点后移
                                val deltaMs = -dragAmount / trackStripWidthPx * videoDurationMs
                                localStart.value = (localStart.value + deltaMs).coerceIn(0f, maxStart.toFloat())
                                onTrimStartChange(localStart.value.toLong())
                            }
                        },
                    content = {
                        Row(modifier = Modifier.fillMaxSize()) {
                            // Each thumbnail gets an equal share of the strip width and is cropped
                            // to fill it.
                            frames.forEach { bmp ->
                                Image(
                                    bitmap = bmp.asImageBitmap(),
                                    contentDescription = null,
                                    modifier = Modifier
                                        .weight(1f)
                                        .fillMaxHeight(),
                                    contentScale = ContentScale.Crop
                                )
                            }
                        }
                    }
                ) { measurables, constraints ->
                    // 图片条宽度 = 整条轨道像素宽度，按起点偏移放置
                    val stripWidth = trackStripWidthPx.roundToInt().coerceAtLeast(1)
                    // The Row is forced to the full strip width whatever the track width, then
                    // placed at baseOffsetPx; clipToBounds hides the parts outside the track.
                    val placeables = measurables.map {
                        it.measure(Constraints.fixed(stripWidth, constraints.maxHeight))
                    }
                    layout(constraints.maxWidth, constraints.maxHeight) {
                        placeables.forEach { it.place(baseOffsetPx.roundToInt(), 0) }
                    }
                }

                // 两侧遮罩：半透明黑色
                Box(
                    modifier = Modifier
                        .align(Alignment.CenterStart)
                        .width(with(density) { leftPadPx.toDp() })
                        .fillMaxHeight()
                        .background(Color(0x99000000))
                )
                // The two 0.25W masks plus the 0.5W frame fill the track exactly, darkening the
                // strip outside the selected window.
                Box(
                    modifier = Modifier
                        .align(Alignment.CenterEnd)
                        .width(with(density) { leftPadPx.toDp() })
                        .fillMaxHeight()
                        .background(Color(0x99000000))
                )

                // 中间分段选择器（白框）
                Box(
                    modifier = Modifier
                        .align(Alignment.Center)
                        .width(with(density) { windowWidthPx.toDp() })
                        .fillMaxHeight()
                        .border(2.dp, Color.White, RoundedCornerShape(4.dp))
                )
            }

            // 播放指示线：从 selector 左侧沿轨道左→右移动，白色 2dp
            val indicatorWidthPx = with(density) { 2.dp.toPx() }
            val startX = leftPadPx
            val endX = leftPadPx + windowWidthPx
            // The line moves from the frame's left edge by progress times the frame width and is
            // held inside the frame, e.g. margin 250, frame 500 and progress 1 give 750 minus the
            // line width.
            val curX = (startX + (progress.coerceIn(0f, 1f) * windowWidthPx)).coerceIn(startX, endX - indicatorWidthPx)
            Box(
                modifier = Modifier
                    .align(Alignment.CenterStart)
                    .offset { IntOffset(x = curX.roundToInt(), y = 0) }
                    .width(2.dp)
                    .fillMaxHeight()
                    .background(Color.White)
            )
        }

        Spacer(modifier = Modifier.height(8.dp))
        Text(
            "选择要添加的素材片段",
            modifier = Modifier.fillMaxWidth(),
            color = Color.White,
            fontSize = 12.sp,
            textAlign = TextAlign.Center
        )
    }
}

// 工具：获取视频时长
fun probeDuration(path: String): Long {
    // Returns the duration in milliseconds from the file's metadata, or 0 when the source cannot
    // be opened, the key is missing or the value is not a number; the retriever is released in
    // every case, with errors on release ignored.
    val mmd = MediaMetadataRetriever()
    return try {
        mmd.setDataSource(path)
        mmd.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull() ?: 0L
    } catch (t: Throwable) {
        0L
    } finally {
        runCatching { mmd.release() }
    }
}
