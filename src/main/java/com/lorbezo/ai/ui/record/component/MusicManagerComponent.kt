/*
 * Shows a bottom panel that drives looping background music through a MediaPlayer the caller owns.
 * The panel has an on/off switch, the current track name with a wave animation, a shuffle button
 * and a volume slider. The switch and volume are Compose state seeded from MMKV and written back
 * whenever they change. Each change is also reported through MusicManagerCallback, and an optional
 * controller can push changes in through the lambdas it receives on attach. Tracks come from the
 * caller's list or the assets music folder, and every pick goes through selectRandomMusic into
 * playMusic. Lifecycle observers pause playback in the background and resume it afterwards.
 */
package com.lorbezo.ai.ui.record.component

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.MediaPlayer
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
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
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import com.lorbezo.ai.R
import com.lorbezo.ai.util.LogUtil
import com.lorbezo.ai.util.MMKVUtils
import kotlin.collections.emptyList
import kotlin.math.ceil
import kotlin.random.Random
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

/**
 * Every effect below works on the same mediaPlayer instance, so its state (prepared, playing,
 * paused) is shared between the initial pick, the switch, the volume, the shuffle button and the
 * lifecycle observer. The caller keeps ownership and must not release it while this is composed.
 */
@Composable
fun MusicManagerComponent(
    modifier: Modifier = Modifier,
    initialMusicEnabled: Boolean = true,
    initialMusicFileName: String? = null,  // 音乐文件名
    initialVolume: Float = 0.5f,
    initialExpanded: Boolean = true,
    musicList: List<MusicItem>? = null,
    controller: MusicManagerController? = null,
    mediaPlayer: MediaPlayer,
    callback: MusicManagerCallback
) {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current


    // The switch state is read from MMKV with initialMusicEnabled as the default. The volume state falls back to
    // initialVolume when nothing is stored. Both reads happen once per composition instance, and
    // the effects keyed on these values write them back.
    val isMusicEnabled = remember { mutableStateOf(MMKVUtils.getBoolean("background_music_enabled", initialMusicEnabled)) }
    val volume = remember { mutableStateOf(MMKVUtils.getFloat("background_music_volume", initialVolume)) }
    val isExpanded = remember { mutableStateOf(initialExpanded) }

    // Records whether audio was actually playing at ON_PAUSE, so ON_RESUME restarts only playback
    // that the backgrounding interrupted, not playback the user had switched off.
    val wasPlayingBeforeBackground = remember { mutableStateOf(false) }

    // Re-attaches whenever the controller or player instance changes. The two lambdas update local
    // state and forward to the callback, so external changes follow the same persistence path as
    // user input. The volume handed over is the value at attach time only.
    LaunchedEffect(controller,mediaPlayer) {
        controller?.attach(
            mediaPlayer,
            context,
            volume.value,
            { enabled: Boolean ->
                isMusicEnabled.value = enabled
                callback.onMusicSwitchChanged(enabled)
            },
            { newVolume: Float ->
                volume.value = newVolume
                callback.onVolumeChanged(newVolume)
            }
        )
    }

    // Shadows the parameter. A null list falls back to scanning the assets, and the result is
    // cached until a different list is passed in.
    val musicList = remember(musicList) {
        musicList ?: loadMusicList(context)
    }

    // -1 means no track chosen yet. It gates the first pick and stops the switch effect from
    // starting an unprepared player.
    val currentMusicIndex = remember { mutableStateOf(-1) }
    val currentMusicName = remember { mutableStateOf("") }


    // Runs once per composition. It restores the requested track if it exists in the list and
    // otherwise picks one at random. On an empty list it does nothing and the name stays blank.
    LaunchedEffect(Unit) {
        if (musicList.isNotEmpty() && currentMusicIndex.value == -1) {

            if (!initialMusicFileName.isNullOrEmpty()) {
                // A file name that isn't in the list leaves index at -1 and falls through to a
                // random pick below.
                val index = musicList.indexOfFirst { it.fileName == initialMusicFileName }
                if (index != -1) {
                    currentMusicIndex.value = index
                    currentMusicName.value = musicList[index].displayName

                    // The player is assumed to already hold this track, so only start is tried. If
                    // start throws, the track is loaded from assets through playMusic instead.
                    if (isMusicEnabled.value) {
                        try {
                            if (!mediaPlayer.isPlaying) {
                                mediaPlayer.start()
                            }
                        } catch (e: Exception) {
                            playMusic(
                                context,
                                mediaPlayer,
                                fileName = musicList[index].fileName,
                                volume = volume.value,
                                shouldPlay = isMusicEnabled.value
                            )
                        }
                    }
                    // This branch skips callback.onMusicSelected, because the track was supplied
                    // by the caller rather than newly chosen.
                    return@LaunchedEffect
                }
            }

            // With index still -1, any position is accepted. The chosen track is loaded, played if
            // the switch is on, and reported through onMusicSelected.
            selectRandomMusic(
                musicList = musicList,
                currentIndex = currentMusicIndex.value,
                onIndexChanged = { newIndex ->
                    val selected = musicList[newIndex]
                    currentMusicIndex.value = newIndex
                    currentMusicName.value = selected.displayName
                    playMusic(
                        context,
                        mediaPlayer,
                        fileName = selected.fileName,
                        volume = volume.value,
                        shouldPlay = isMusicEnabled.value
                    )
                    callback.onMusicSelected(selected.fileName)
                }
            )
        }
    }

    // Runs on the first composition and again on every toggle. It persists the new value first,
    // then starts or pauses the player to match.
    LaunchedEffect(isMusicEnabled.value) {
        MMKVUtils.put("background_music_enabled", isMusicEnabled.value)

        if (isMusicEnabled.value) {
            // Start is skipped while no track has been chosen, because the player would have no
            // data source to play.
            if (!mediaPlayer.isPlaying && currentMusicIndex.value >= 0) {
                try {
                    mediaPlayer.start()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        } else {
            if (mediaPlayer.isPlaying) {
                try {
                    mediaPlayer.pause()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
    }

    // Also runs on the first composition, so a stored volume is applied to the player before the
    // user touches the slider. Left and right channels always get the same value.
    LaunchedEffect(volume.value) {
        try {
            mediaPlayer.setVolume(volume.value, volume.value)
            MMKVUtils.put("background_music_volume", volume.value)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    // Keyed on the lifecycle owner, so a new owner gets a fresh observer and the old one is
    // removed in onDispose.
    DisposableEffect(lifecycleOwner) {
        // Pause while in background and resume afterwards if music was playing
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_PAUSE -> {
                    try {
                        // The flag is captured before pausing, which keeps the resume decision
                        // accurate even if the track had already been paused by the switch.
                        wasPlayingBeforeBackground.value = mediaPlayer.isPlaying
                        if (mediaPlayer.isPlaying) {
                            mediaPlayer.pause()
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
                Lifecycle.Event.ON_RESUME -> {
                    try {
                        // The switch is checked as well, so a user who turned music off before
                        // going to the background does not get it restarted.
                        if (wasPlayingBeforeBackground.value && isMusicEnabled.value) {
                            mediaPlayer.start()
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
                else -> {}
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose {
            lifecycleOwner.lifecycle.removeObserver(observer)
        }
    }

    // The clickable with no indication and an empty handler takes taps on the panel, so they don't
    // reach content drawn underneath it.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .background(
                color = Color(0xCC000000),
                shape = RoundedCornerShape(
                    topStart = 10.dp,
                    topEnd = 10.dp
                )
            )
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null
            ) {}
            .padding(12.dp)
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = "音乐开关",
                color = Color(0xFFFFFFFF),
                fontSize = 14.sp
            )

            Spacer(modifier = Modifier.width(16.dp))

            // User toggles go to the local state, which the switch effect persists and applies,
            // and they are also reported through the callback.
            CustomToggleButton(
                checked = isMusicEnabled.value,
                onCheckedChange = { checked ->
                    isMusicEnabled.value = checked
                    callback.onMusicSwitchChanged(checked)
                },
                modifier = Modifier.size(36.dp, 20.dp)
            )

            Spacer(modifier = Modifier.weight(1f))

            // isExpanded is seeded from initialExpanded and not changed within this function, so
            // this button only reports the collapse request through onExpandChanged.
            Row(
                modifier = Modifier
                    .clickable {
                        callback.onExpandChanged(false)
                    },
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = "收起",
                    color = Color.White,
                    fontSize = 14.sp
                )
                Spacer(modifier = Modifier.width(2.dp))
                Image(
                    painter = painterResource(R.mipmap.icon_line_down),
                    contentDescription = "收起",
                    modifier = Modifier.size(24.dp)
                )
            }
        }

        // The track, shuffle and volume rows are composed only while isExpanded is true. The
        // effects above keep running either way.
        if (isExpanded.value) {
            Spacer(modifier = Modifier.height(30.dp))
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = "背景音乐",
                    color = Color(0xFFFFFFFF),
                    fontSize = 14.sp
                )

                Spacer(modifier = Modifier.width(12.dp))

                Row(
                    modifier = Modifier.weight(1f),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // weight with fill = false lets the pill shrink to a short track name but
                    // never grow past the space left by the shuffle button.
                    Row(
                        modifier = Modifier
                            .height(32.dp)
                            .weight(1f, fill = false)
                            .background(
                                color = Color(0x1A9D9D9D),
                                shape = CircleShape
                            )
                            .padding(horizontal = 12.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        ScrollingText(
                            text = currentMusicName.value,
                            modifier = Modifier.weight(1f, fill = false),
                            color = Color(0xCCFFFFFF),
                            fontSize = 14.sp
                        )
                        Spacer(modifier = Modifier.width(8.dp))
                        // The animation leaves composition when music is off, which cancels its
                        // frame loop.
                        if(isMusicEnabled.value){
                            MusicWaveAnimation(
                                modifier = Modifier.size(16.dp),
                                frameDuration = 50L
                            )
                        }
                    }
                }

                Spacer(modifier = Modifier.width(12.dp))

                // The background color and the clickable both follow the switch, so a grey button
                // ignores taps.
                Box(
                    modifier = Modifier
                        .height(28.dp)
                        .clip(RoundedCornerShape(14.dp))
                        .background(
                            if (isMusicEnabled.value) Color(0xFF7514FF)
                            else Color(0xFFC6C9CF)
                        )
                        .clickable(enabled = isMusicEnabled.value) {
                            // Same selection path as the initial random pick. The current index is
                            // passed in, so a list of two or more always moves to a different
                            // track.
                            selectRandomMusic(
                                musicList = musicList,
                                currentIndex = currentMusicIndex.value,
                                onIndexChanged = { newIndex ->
                                    val selected = musicList[newIndex]
                                    currentMusicIndex.value = newIndex
                                    currentMusicName.value = selected.displayName
                                    playMusic(
                                        context,
                                        mediaPlayer,
                                        fileName = selected.fileName,
                                        volume = volume.value,
                                        shouldPlay = isMusicEnabled.value
                                    )
                                    callback.onMusicSelected(selected.fileName)
                                }
                            )
                        }
                        .padding(horizontal = 12.dp, vertical = 6.dp),
                    contentAlignment = Alignment.Center
                ) {
                    Row(
                        modifier = Modifier.fillMaxHeight(),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.Center
                    ) {
                        Image(
                            painter = painterResource(R.mipmap.icon_music_switch),
                            contentDescription = null,
                            modifier = Modifier.size(16.dp),
                            contentScale = ContentScale.Fit
                        )

                        Spacer(modifier = Modifier.width(4.dp))

                        Text(
                            text = "换一换",
                            color = Color(0xFFFFFFFF),
                            fontSize = 14.sp
                        )
                    }
                }
            }
            Spacer(modifier = Modifier.height(30.dp))
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = "音量调节",
                    color = Color(0xFFFFFFFF),
                    fontSize = 14.sp
                )

                Spacer(modifier = Modifier.width(12.dp))

                Text(
                    text = "小",
                    color = Color(0xD9FFFFFF),
                    fontSize = 14.sp
                )

                Spacer(modifier = Modifier.width(8.dp))

                // The update is ignored while music is off. The slider is also passed enabled =
                // false in that case, so it installs no drag handling.
                CustomVolumeSlider(
                    value = volume.value,
                    onValueChange = { newVolume ->
                        if (isMusicEnabled.value) {
                            volume.value = newVolume
                            callback.onVolumeChanged(newVolume)
                        }
                    },
                    modifier = Modifier.weight(1f),
                    enabled = isMusicEnabled.value
                )

                Spacer(modifier = Modifier.width(8.dp))

                Text(
                    text = "大",
                    color = Color(0xD9FFFFFF),
                    fontSize = 14.sp
                )
            }
            Spacer(modifier = Modifier.height(27.dp))


        }

    }
}

/**
 * Stateless slider. The value comes in as 0 to 1, and the drag position is mapped back to that
 * range and reported through onValueChange. The caller must feed the new value back in for the
 * thumb to move.
 */
@Composable
fun CustomVolumeSlider(
    value: Float,
    onValueChange: (Float) -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    trackHeight: Dp = 24.dp,
    thumbRadius: Dp = 6.dp
) {
    val density = LocalDensity.current
    // Written by the Canvas during drawing and read by the drag handlers, so the pixel math uses
    // the width from the last frame drawn.
    val trackWidth = remember { mutableStateOf(0f) }

    val progressColor = if (enabled) {
        Color(0xFF7514FF)
    } else {
        Color(0x33C6C9CF)
    }

    Box(
        modifier = modifier
            .fillMaxWidth()
            .height(trackHeight)
            .pointerInput(enabled) {
                if (enabled) {
                    // Both the initial touch and each move map x to a value. The thumb's travel
                    // runs from r to width − r, so value = (x − r) / (width − 2r), clamped to 0 to
                    // 1. For example, width 300 px, r 18 px and x 150 gives 132 / 264 = 0.5.
                    detectHorizontalDragGestures(
                        onDragStart = { offset ->
                            val thumbRadiusPx = with(density) { thumbRadius.toPx() }
                            val newValue = ((offset.x - thumbRadiusPx) / (trackWidth.value - thumbRadiusPx * 2))
                                .coerceIn(0f, 1f)
                            onValueChange(newValue)
                        },
                        onDragEnd = { },
                        onHorizontalDrag = { change, _ ->
                            change.consume()
                            val thumbRadiusPx = with(density) { thumbRadius.toPx() }
                            val newValue = ((change.position.x - thumbRadiusPx) / (trackWidth.value - thumbRadiusPx * 2))
                                .coerceIn(0f, 1f)
                            onValueChange(newValue)
                        }
                    )
                }
            },
        contentAlignment = Alignment.TopStart
    ) {
        Canvas(
            modifier = Modifier
                .fillMaxSize()
                .align(Alignment.Center)
        ) {
            // Publishes the measured width for the drag math in the pointer block.
            trackWidth.value = size.width

            val trackHeightPx = trackHeight.toPx()
            val trackCornerRadius = (trackHeight / 2).toPx()
            val thumbRadiusPx = thumbRadius.toPx()

            // Background track across the full width, with corners rounded to half its height so
            // the ends are pill-shaped.
            drawRoundRect(
                color = Color(0x26FFFFFF),
                topLeft = Offset(0f, 0f),
                size = Size(size.width, trackHeightPx),
                cornerRadius = CornerRadius(trackCornerRadius, trackCornerRadius)
            )

            // Inverse of the drag mapping. Value 0.5 on a 300 px track with an 18 px radius puts
            // the thumb centre at 18 + 264 × 0.5 = 150 px.
            val thumbX = thumbRadiusPx + (size.width - thumbRadiusPx * 2) * value

            val centerY = trackHeightPx / 2

            // The filled part reaches past the thumb centre by two radii, so the colored bar stays
            // visible around the white thumb.
            val progressWidth = thumbX + thumbRadiusPx + thumbRadiusPx

            if (progressWidth > 0f) {
                drawRoundRect(
                    color = progressColor,
                    topLeft = Offset(0f, 0f),
                    size = Size(progressWidth, trackHeightPx),
                    cornerRadius = CornerRadius(
                        trackCornerRadius,
                        trackCornerRadius
                    )
                )
            }

            // The thumb is centred vertically on the track.
            drawCircle(
                color = Color.White,
                radius = thumbRadiusPx,
                center = Offset(thumbX, centerY)
            )
        }
    }
}

/**
 * Stateless two-image switch. A tap reports the opposite of checked, and nothing changes on screen
 * until the caller passes the new value back in.
 */
@Composable
fun CustomToggleButton(
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
    modifier: Modifier = Modifier
) {
    val image = painterResource(
        if (checked) R.mipmap.btn_swtich_on else R.mipmap.btn_swtich_close
    )
    val contentDesc = if (checked) "开启" else "关闭"
    Image(
        painter=image,
        contentDescription=contentDesc,
        modifier = modifier.clickable(
            onClick = { onCheckedChange(!checked) }
        )
    )
}

/**
 * Flip-book animation. A loop advances a frame counter every frameDuration ms, and each change
 * loads the matching PNG from assets.
 */
@Composable
fun MusicWaveAnimation(
    modifier: Modifier = Modifier,
    frameDuration: Long = 50L
) {
    val context = LocalContext.current
    // The counter cycles 0 to 38. At 50 ms per frame, one full cycle takes 39 × 50 = 1950 ms.
    val totalFrames = 39
    var currentFrame = remember { mutableStateOf(0) }

    // Keyed on the frame index, so the bitmap is decoded again on every frame change rather than
    // cached for all frames.
    val bitmap = remember(currentFrame.value) {
        loadMusicFrameBitmap(context, currentFrame.value)
    }

    // isActive comes from the effect's coroutine scope. The loop ends when the composable leaves
    // composition.
    LaunchedEffect(Unit) {
        while (isActive) {
            delay(frameDuration)
            currentFrame.value = (currentFrame.value + 1) % totalFrames
        }
    }

    // When a frame fails to load, nothing is drawn for that frame and the next tick tries the
    // following one.
    if (bitmap != null) {
        Image(
            bitmap = bitmap.asImageBitmap(),
            contentDescription = "音乐律动",
            modifier = modifier,
            contentScale = ContentScale.Fit
        )
    }
}

/**
 * Maps a 0-based frame index to an asset name with a +2 offset and four-digit zero padding. Index
 * 0 reads rhythm/frame_0002.png and index 38 reads frame_0040.png. Any failure returns null.
 */
private fun loadMusicFrameBitmap(context: Context, frameIndex: Int): Bitmap? {
    val frameNumber = frameIndex + 2
    return try {
        val inputStream = context.assets.open("rhythm/frame_${String.format("%04d", frameNumber)}.png")
        val bitmap = BitmapFactory.decodeStream(inputStream)
        inputStream.close()
        bitmap
    } catch (e: Exception) {
        e.printStackTrace()
        null
    }
}

/**
 * Shows one line of text. When its measured width exceeds the container, it swaps to a marquee of
 * two copies joined by a 50 dp spacer and slides them left in a repeating linear loop. Otherwise
 * it shows a single ellipsized line.
 */
@Composable
fun ScrollingText(
    text: String,
    modifier: Modifier = Modifier,
    color: Color = Color.White,
    fontSize: TextUnit = 14.sp
) {
    // Both widths are in pixels. They start at 0 and are filled in by layout callbacks after the
    // first pass, so the first frame never scrolls.
    val textWidth = remember { mutableStateOf(0) }
    val containerWidth = remember { mutableStateOf(0) }

    // Scrolling needs both widths measured (above 0) and the text wider than its box. This is
    // recomputed whenever the text or either width changes.
    val shouldScroll = remember(text, textWidth.value, containerWidth.value) {
        textWidth.value > containerWidth.value
                && containerWidth.value > 0
                && textWidth.value > 0
    }

    // Speed is 50 px per second over the text width plus a 50 px gap, with a floor of 3000 ms. For
    // example, a 400 px text gives 450 / 50 × 1000 = 9000 ms, and a 100 px text gives 3000 ms.
    val scrollDuration = remember(shouldScroll, textWidth.value) {
        if (shouldScroll && textWidth.value > 0) {
            val gap = 50
            val totalDistance = textWidth.value + gap
            val pixelsPerSecond = 50f
            ((totalDistance / pixelsPerSecond) * 1000).toInt().coerceAtLeast(3000)
        } else {
            1000
        }
    }

    // The loop runs from 0 to −(textWidth + 50) px and then jumps back to 0. When not scrolling,
    // the target is 0 and the offset stays put.
    val scrollOffset = remember(shouldScroll, textWidth.value) {
        if (shouldScroll && textWidth.value > 0) -textWidth.value.toFloat() - 50f else 0f
    }

    val infiniteTransition = rememberInfiniteTransition(label = "scrolling")
    val offsetX by infiniteTransition.animateFloat(
        initialValue = 0f,
        targetValue = scrollOffset,
        animationSpec = infiniteRepeatable(
            animation = tween(
                durationMillis = scrollDuration,
                easing = LinearEasing
            )
        ),
        label = "offset"
    )

    // clipToBounds hides the part of the sliding row that lies outside the box. onSizeChanged
    // keeps the container width current after resizes.
    Box(
        modifier = modifier
            .clipToBounds()
            .onSizeChanged { size ->
                containerWidth.value = size.width
            },
        contentAlignment = Alignment.TopStart
    ) {
        if (shouldScroll) {
            Row(
                modifier = Modifier
                    .wrapContentWidth(align = Alignment.Start, unbounded = true)
                    .offset(
                        x = with(LocalDensity.current) { offsetX.toDp() },
                        y = 0.dp
                    )
            ) {
                // Only the first copy reports its width, which keeps textWidth tied to a single
                // copy of the text.
                Text(
                    text = text,
                    color = color,
                    fontSize = fontSize,
                    softWrap = false,
                    maxLines = 1,
                    onTextLayout = { layoutResult ->
                        textWidth.value = ceil(layoutResult.multiParagraph.intrinsics.maxIntrinsicWidth).toInt()
                    }
                )
                Spacer(modifier = Modifier.width(50.dp))
                Text(
                    text = text,
                    color = color,
                    fontSize = fontSize,
                    softWrap = false,
                    maxLines = 1
                )
            }
        } else {
            // This static branch also reports its width, which is what can switch the composable
            // into scrolling mode.
            Text(
                text = text,
                color = color,
                fontSize = fontSize,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                onTextLayout = { layoutResult ->
                    textWidth.value = ceil(layoutResult.multiParagraph.intrinsics.maxIntrinsicWidth).toInt()
                }
            )
        }
    }
}

/**
 * Design-time preview in the expanded state with a fixed three-track list. No controller is
 * passed, so attach is skipped.
 */
@Composable
@Preview
fun MusicManagerComponentPreview() {
    val sampleMusicList = listOf(
        MusicItem("bg_music_1.m4a", "12Mornings"),
        MusicItem("bg_music_2.m4a", "AcousticGuitar"),
        MusicItem("bg_music_3.m4a", "AcousticMeditation")
    )

    val context = LocalContext.current
    // Remembered so recomposition reuses one player instead of creating a new one each pass.
    val mediaPlayer = remember { MediaPlayer() }

    MusicManagerComponent(
        initialMusicEnabled = true,
        initialVolume = 0.5f,
        initialExpanded = true,
        musicList = sampleMusicList,
        callback = object : MusicManagerCallback {
            override fun onMusicSwitchChanged(enabled: Boolean) {

            }

            override fun onVolumeChanged(volume: Float) {

            }

            override fun onMusicSelected(fileName: String) {

            }
        },
        mediaPlayer = mediaPlayer
    )
}

/**
 * Same setup as the expanded preview, but with initialExpanded false, so only the switch row and
 * the collapse button are composed.
 */
@Composable
@Preview
fun MusicManagerComponentCollapsedPreview() {
    val sampleMusicList = listOf(
        MusicItem("bg_music_1.m4a", "12Mornings"),
        MusicItem("bg_music_2.m4a", "AcousticGuitar"),
        MusicItem("bg_music_3.m4a", "AcousticMeditation")
    )

    val context = LocalContext.current
    val mediaPlayer = remember { MediaPlayer() }

    MusicManagerComponent(
        initialMusicEnabled = false,
        initialVolume = 0.8f,
        initialExpanded = false,
        musicList = sampleMusicList,
        callback = object : MusicManagerCallback {
            override fun onMusicSwitchChanged(enabled: Boolean) {
            }

            override fun onVolumeChanged(volume: Float) {
            }

            override fun onMusicSelected(fileName: String) {
            }
        },
        mediaPlayer = mediaPlayer
    )
}

/**
 * Lists the assets music folder and builds one MusicItem per file, in the order the asset manager
 * returns them. A missing folder or any exception yields an empty list, and with an empty list no
 * track is ever selected.
 */
private fun loadMusicList(context: Context): List<MusicItem> {
    return try {
        val assetFiles = context.assets.list("music") ?: emptyArray()
        assetFiles.map { fileName ->
            LogUtil.d("loadMusicList fileName:${fileName}")
            val displayName = parseMusicDisplayName(fileName)
            MusicItem(
                fileName = fileName,
                displayName = displayName
            )
        }
    } catch (e: Exception) {
        e.printStackTrace()
        emptyList()
    }
}

/**
 * Looks up a display name for the file name with its last extension removed. A name with no dot is
 * used whole. Unknown names fall back to a prefix plus the bare name, so bg_music_99.m4a becomes
 * "背景音乐 bg_music_99".
 */
private fun parseMusicDisplayName(fileName: String): String {

    val nameWithoutExt = fileName.substringBeforeLast(".")

    return when (nameWithoutExt) {
        "bg_music_1" -> "12Mornings"
        "bg_music_2" -> "AcousticGuitar"
        "bg_music_3" -> "Antarctica"
        "bg_music_4" -> "BeautifulDay"
        "bg_music_5" -> "BradySpecial"
        "bg_music_6" -> "Clouds"
        "bg_music_7" -> "轻松自然"
        "bg_music_8" -> "LovelyPiano"
        "bg_music_9" -> "NewAge"
        "bg_music_10" -> "Noel"
        "bg_music_11" -> "NostalgicPiano"
        "bg_music_12" -> "OneFineDay"
        "bg_music_13" -> "PatienceParty"
        "bg_music_14" -> "Pond"
        "bg_music_15" -> "RiverMeditation"
        "bg_music_16" -> "SecondNature"
        "bg_music_17" -> "SercePolska"
        "bg_music_18" -> "SoloAcoustic"
        "bg_music_19" -> "Words"
        "bg_music_20" -> "与我同行"
        "bg_music_21" -> "冬天和雪"
        "bg_music_22" -> "十一月的雨"
        "bg_music_23" -> "原声独白"
        "bg_music_24" -> "和平"
        "bg_music_25" -> "寻找希望"
        "bg_music_26" -> "归家"
        "bg_music_27" -> "木弦独白"
        "bg_music_28" -> "没有你的日出"
        "bg_music_29" -> "深层放松"
        "bg_music_30" -> "温和的思绪"
        "bg_music_31" -> "简单"
        "bg_music_32" -> "美好的一天"
        "bg_music_33" -> "雾散见光"
        "bg_music_34" -> "静谧时刻"
        else -> "背景音乐 $nameWithoutExt"
    }
}

/**
 * Picks a random index and hands it to onIndexChanged. An empty list returns without calling it.
 */
private fun selectRandomMusic(
    musicList: List<MusicItem>,
    currentIndex: Int,
    onIndexChanged: (Int) -> Unit
) {
    if (musicList.isEmpty()) return

    var newIndex = currentIndex
    // A single-track list always yields 0, even if that is the current track, so shuffling simply
    // reloads it.
    if (musicList.size == 1) {
        newIndex = 0
    } else {
        // Pick a different track than the current one
        newIndex = Random.nextInt(musicList.size)
        // Redraws until the pick differs from the current index. With 3 tracks and current 1, a
        // draw of 1 is rejected and a draw of 0 or 2 is kept. A current of -1 never matches, so
        // the first draw always stands.
        while (newIndex == currentIndex && musicList.size > 1) {
            newIndex = Random.nextInt(musicList.size)
        }
    }

    onIndexChanged(newIndex)
}

/**
 * Loads an asset from the music folder into the shared player and prepares it synchronously on the
 * calling thread. It sets looping and applies the given volume to both channels, then starts only
 * when shouldPlay is true. Any exception is printed and swallowed.
 */
internal fun playMusic(
    context: Context,
    mediaPlayer: MediaPlayer,
    fileName: String,
    volume: Float,
    shouldPlay: Boolean
) {
    try {
        // reset returns the player to the idle state that setDataSource requires, whatever track
        // was loaded before.
        mediaPlayer.reset()

        // The descriptor is closed once the player has been given its offset and length.
        val afd = context.assets.openFd("music/$fileName")
        mediaPlayer.setDataSource(afd.fileDescriptor, afd.startOffset, afd.length)
        afd.close()

        mediaPlayer.prepare()
        // Looping is set after prepare and before start, so the track repeats without the caller
        // watching for completion.
        mediaPlayer.isLooping = true
        mediaPlayer.setVolume(volume, volume)

        if (shouldPlay) {
            mediaPlayer.start()
        }
    } catch (e: Exception) {
        e.printStackTrace()
    }
}
