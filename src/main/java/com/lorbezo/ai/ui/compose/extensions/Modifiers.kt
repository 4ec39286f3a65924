/*
 * Compose modifier extensions that hide content by alpha, throttle or silence clicks, coordinate
 * touch interception with the hosting Android View's parent, keep only the first pointer of a
 * multi-touch gesture, report whether an element's vertical center is on screen, and draw an
 * offset blurred rounded-rect shadow. The touch modifiers share one pattern: on each first down
 * they call requestDisallowInterceptTouchEvent(true) on LocalView's parent, then set it back to
 * false when the gesture ends or a release condition is met. Every use of click reads and writes
 * one top-level timestamp, so throttling is shared across all elements.
 */
package com.lorbezo.ai.ui.compose.extensions

import android.content.Context
import android.graphics.BlurMaskFilter
import android.view.ViewConfiguration
import androidx.compose.foundation.Indication
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.forEachGesture
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Paint
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerInputChange
import androidx.compose.ui.input.pointer.changedToUpIgnoreConsumed
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.input.pointer.positionChange
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.layout.positionInWindow
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.lorbezo.ai.ui.compose.unit.toPxFloat
import kotlinx.coroutines.coroutineScope
import kotlin.math.abs

private const val DEFAULT_TRIGGER_DELAY = 1000L
/**
 * Shared by every click modifier, so a tap on one element can suppress a tap on another within the
 * window; starting at -1 lets the first click pass.
 */
private var triggerLastTime: Long = -1L
/**
 * Alpha 0 only hides drawing; the element keeps its layout space and still receives input.
 */
fun Modifier.visible(visible: Boolean): Modifier = composed { this.alpha(if (visible) 1f else 0f) }

fun Modifier.clickableNoIndication(enabled: Boolean = true, onClick: () -> Unit): Modifier =
    composed {
        this.clickable(
            interactionSource = remember { MutableInteractionSource() },
            indication = null,
            enabled = enabled,
            onClick = onClick
        )
    }

fun Modifier.click(
    time: Long = DEFAULT_TRIGGER_DELAY,
    indication: Indication? = null,
    enable: Boolean = true,
    block: () -> Unit
): Modifier = composed {
    this.clickable(
        interactionSource = remember { MutableInteractionSource() },
        indication = indication,
        enabled = enable,
        onClick = remember(time, block) {
            {
                val currentTime = System.currentTimeMillis()
                // Rejected taps also move the timestamp: with time 1000, a click at 5000 then a
                // tap at 5600 is dropped and the window restarts at 5600, so steady tapping every
                // 600 ms never fires. abs also covers a clock that moves backwards.
                if (abs(currentTime - triggerLastTime) >= time) {
                    triggerLastTime = currentTime
                    block()
                } else {
                    triggerLastTime = currentTime
                }
            }
        }
    )
}

fun Modifier.horizontalScrollDisallowIntercept(state: ScrollState): Modifier = composed {
    val view = LocalView.current
    val parent = view.parent
    val configuration = ViewConfiguration.get(LocalContext.current)
    return@composed this.then(Modifier.horizontalScroll(state)).then(
        Modifier.pointerInput(Unit) {
            forEachGesture {
                awaitPointerEventScope {
                    // requireUnconsumed = false lets this see the down even after horizontalScroll
                    // has consumed it.
                    val downEvent = awaitFirstDown(requireUnconsumed = false)
                    parent?.requestDisallowInterceptTouchEvent(true) // 默认拦截事件
                    var moved = false
                    var totalDeltaX = 0f
                    var totalDeltaY = 0f
                    var upOrCancel: PointerInputChange? = null
                    do {
                        val event = awaitPointerEvent()
                        val change = event.changes.find { it.id == downEvent.id }
                        upOrCancel = change
                        if (change != null) {
                            val positionChange = change.positionChange()
                            totalDeltaX += positionChange.x
                            totalDeltaY += positionChange.y

                            // The direction decision is made once per gesture, after total
                            // movement first reaches touch slop, and then latched by moved.
                            if (!moved) {
                                if (abs(totalDeltaX) >= configuration.scaledTouchSlop || abs(
                                        totalDeltaY
                                    ) >= configuration.scaledTouchSlop
                                ) {
                                    // At the start edge (value 0), a rightward finger drag
                                    // (positive X) cannot scroll further; likewise at maxValue
                                    // with a leftward drag, so the parent may take these.
                                    val scrollRight = state.value == 0 && totalDeltaX > 0
                                    val scrollLeft =
                                        state.value == state.maxValue && totalDeltaX < 0
                                    // Hand the gesture back to the parent on vertical drags or when already at the scroll edge
                                    if (abs(totalDeltaX) < abs(totalDeltaY) || scrollRight || scrollLeft) {
                                        parent?.requestDisallowInterceptTouchEvent(false)
                                    }
                                    moved = true
                                }
                            }
                        }
                    } while (upOrCancel?.pressed == true)
                    // Runs on every gesture end, so the parent is never left blocked after
                    // release.
                    parent?.requestDisallowInterceptTouchEvent(false) // 手指离开执行恢复至 false
                }
            }
        }
    )
}

fun Modifier.requestDisallowInterceptTouchEvent(intercept: Boolean = true): Modifier = composed {
    // With intercept false the modifier is returned unchanged and the parent keeps normal
    // interception.
    if (intercept) {
        val view = LocalView.current
        val parent = view.parent
        return@composed this.then(Modifier.pointerInput(Unit) {
            forEachGesture {
                awaitPointerEventScope {
                    val downEvent = awaitFirstDown(requireUnconsumed = false)
                    parent?.requestDisallowInterceptTouchEvent(true)  // 默认拦截事件
                    var upOrCancel: PointerInputChange?
                    do {
                        val event = awaitPointerEvent()
                        upOrCancel = event.changes.find { it.id == downEvent.id }
                        // Only an up of the first pointer releases the parent; events lacking that
                        // pointer keep the loop waiting.
                        if (upOrCancel?.changedToUpIgnoreConsumed() == true
                        ) { // 监听手指离开
                            parent?.requestDisallowInterceptTouchEvent(false) // 手指离开执行恢复至 false
                            return@awaitPointerEventScope
                        }
                    } while (true)
                }
            }
        })
    }
    return@composed this
}


    /**
     * 禁用 that 分发事件 即使有多个手指事件按下也会被当成手指一个人操作 即只有第一个事件有效
     */
    fun Modifier.disableSplitMotionEvents() = pointerInput(Unit) {
        coroutineScope {
            // Id of the pointer currently owning the gesture; -1 means none is held.
            var currentId = -1L
            awaitPointerEventScope {
                while (true) {
                    // The Initial pass runs before children, so pointers consumed here are seen as
                    // consumed by them.
                    val event = awaitPointerEvent(pass = PointerEventPass.Initial)
                    event.changes.forEach {
                        // A pointer pressed while none is held becomes the owner; when the owner
                        // lifts, the next pressed pointer can take over.
                        if (it.pressed && currentId == -1L) {
                            currentId = it.id.value
                        } else if (!it.pressed && currentId == it.id.value) {
                            currentId = -1L
                        } else if (it.id.value != currentId && currentId != -1L) {
                            // Every other pointer is consumed while an owner is held, so only the
                            // first finger drives children.
                            it.consume()
                        }
                    }
                }
            }
        }
    }

fun Modifier.isVisible(context: Context, action: (Boolean) -> Unit): Modifier = composed {
    // Re-evaluated on every global position change, so action may be called repeatedly with the
    // same value.
    this.onGloballyPositioned {
        val height = context.resources.displayMetrics.heightPixels
        val padding =
            0 * context.resources.displayMetrics.density  // 预留padding的高度 高度数值请根据业务需求调整
        // Tests the element's vertical center: top against the root's top, bottom against display
        // height minus padding. For a 100 px tall element at y = -40 the center is at 10, visible;
        // at y = -60 it is -10, not visible.
        if (it.positionInRoot().y + it.size.height / 2f >= 0f && it.positionInWindow().y + it.size.height / 2f <= (height - padding)) {
            return@onGloballyPositioned action(true)
        }
        return@onGloballyPositioned action(false)
    }
}

fun Modifier.shadow(
    color: Color = Color.Black, offsetX: Dp = 0.dp, offsetY: Dp = 0.dp,
    blurRadius: Dp = 0.dp, shapeRadius: Dp = 0.dp, style: BlurMaskFilter.Blur = BlurMaskFilter.Blur.NORMAL
): Modifier = composed {
    // The paint is remembered across draws, so when blurRadius is 0 it keeps any mask filter set
    // earlier.
    val paint = remember { Paint() }
    val blurRadiusPX = blurRadius.toPxFloat
    // A blur filter is built only for a positive radius and reused until radius or style changes.
    val maskFilter = remember(blurRadiusPX, style) { if (blurRadiusPX > 0f) BlurMaskFilter(blurRadiusPX, style) else null }
    return@composed this.then(Modifier.drawBehind {
        paint.asFrameworkPaint().apply {
            if (blurRadius != 0.dp) {
                this.maskFilter = maskFilter
            }
            this.color = color.toArgb()
        }
        // Draws a rect the size of the element shifted by the offsets, behind the content; e.g. a
        // 100×40 px element with 4 px offsets spans 4,4 to 104,44.
        drawContext.canvas.drawRoundRect(
            left = offsetX.toPx(),
            top = offsetY.toPx(),
            right = size.width + offsetX.toPx(),
            bottom = size.height + offsetY.toPx(),
            radiusX = shapeRadius.toPx(),
            radiusY = shapeRadius.toPx(),
            paint = paint
        )
    })
}
