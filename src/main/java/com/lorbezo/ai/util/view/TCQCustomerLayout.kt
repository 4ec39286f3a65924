/*
 * Shows a block of text like a teleprompter. A Choreographer frame callback scrolls it upward by
 * lowering the TextView's top margin, while a main-thread Handler moves a highlighted pair of
 * lines forward at a fixed interval per line. setText resets both; once the TextView has a layout,
 * initializeTextMetrics reads the line count, line height and scroll limit, then applyTextStyles
 * recolours every line. startAutoScroll needs those metrics first; pauseScroll and resumeScroll
 * keep the elapsed time so the animation continues where it stopped. Two touch handles drag the
 * whole view vertically and resize the text area, and these controls are hidden while the
 * animation runs.
 */
package com.lorbezo.ai.util.view

import android.content.Context
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.method.ScrollingMovementMethod
import android.text.style.AbsoluteSizeSpan
import android.text.style.ForegroundColorSpan
import android.util.AttributeSet
import android.view.Choreographer
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.widget.FrameLayout

import androidx.constraintlayout.widget.ConstraintLayout

import com.lorbezo.ai.R
import com.lorbezo.ai.databinding.TiciqiLayoutBinding
import com.lorbezo.ai.util.LogUtil

import kotlin.math.abs

class TCQCustomerLayout @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    companion object {
        private const val TAG: String = "TCQCustomerLayout"
    }

    /**
     * The layout is inflated with attachToRoot set to true, so its views become children of this
     * FrameLayout and the binding refers to them.
     */
    private val ticiqiLayoutBinding: TiciqiLayoutBinding = TiciqiLayoutBinding.bind(
        LayoutInflater.from(context).inflate(R.layout.ticiqi_layout, this, true)
    )

    /**
     * Raw screen coordinates of the move handle's last touch, used to work out how far it has
     * moved.
     */
    private var lastX = 0f
    private var lastY = 0f
    private var dragY = 0f
    /**
     * The move handle and the resize handle both set this flag; releasing either one clears it.
     */
    private var isDragging = false
    private val touchSlop: Int = ViewConfiguration.get(context).scaledTouchSlop
    /**
     * Kept in step with the TextView's size, because applyTextStyles also writes it into every
     * line as an AbsoluteSizeSpan in dip, and setScrollSpeed picks its table by this value.
     */
    private var textSize = 30

    init {
        ticiqiLayoutBinding.contentTv.textSize = textSize.toFloat()
    }

    //高亮
    private var currentHighlightStartLine = 0
    /**
     * When true, setText starts scrolling again once the new text has been measured, and the
     * highlight Handler keeps rescheduling itself.
     */
    private var isAutoScrolling = false
    /**
     * Current top margin of contentTv in pixels. resetScrollState sets it to 200, and each
     * animation frame lowers it by the distance scrolled, so 200 minus this value is how far the
     * text has already moved up.
     */
    private var toTopDistance = 200L

    /**
     * Runs on the main looper, so the highlight updates can change the TextView directly.
     */
    private val scrollHandler = MyHandler(Looper.getMainLooper())
    private var totalLines = 0
    private var lineHeight = 0
    /**
     * Target value for the animation, in the same units as the scroll distance that
     * scrollFromValue tracks.
     */
    private var maxScrollY = 0 // 最大可滚动的Y值

    private var isScrollPaused = false
    private val choreographer = Choreographer.getInstance()
    /**
     * Gates applyTextStyles and startAutoScroll. It is cleared whenever the text is reset or the
     * TextView reports no lines.
     */
    private var isTextMetricsInitialized = false

    /**
     * 布局加载完成后回调
     */
    override fun onFinishInflate() {
        // The platform calls this after the view is built from XML, and the touch, layout and
        // movement setup below happens only here.
        super.onFinishInflate()

        // Moves the whole view vertically. The listener returns true, so it consumes every event
        // from the handle.
        ticiqiLayoutBinding.tcqMoveIv.setOnTouchListener { v, event ->
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    // 记录初始触摸点
                    lastX = event.rawX
                    lastY = event.rawY
                    // Touching the handle stops any running scroll, and stopAutoScroll shows the
                    // controls again.
                    stopAutoScroll()
                }

                MotionEvent.ACTION_MOVE -> {
                    val deltaX = event.rawX - lastX
                    val deltaY = event.rawY - lastY

                    // 当移动距离大于最小滑动距离时才开始拖动
                    if (!isDragging && (abs(deltaX) > touchSlop || abs(deltaY) > touchSlop)) {
                        // The drag starts only after the finger passes the system touch slop on
                        // either axis. Until then small jitters do not move the view.
                        isDragging = true
                    }

                    if (isDragging) {
                        updateViewPosition(deltaX, deltaY)
                    }

                    // 更新最后位置
                    if (isDragging) {
                        lastX = event.rawX
                        // The last position updates only while dragging, so the slop test compares
                        // the total movement since the touch went down.
                        lastY = event.rawY
                    }
                }

                // CANCEL is handled with UP so the drag state cannot stay set when the gesture is
                // taken away.
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    isDragging = false
                }

                else -> {
                    // 其他事件处理
                }
            }
            true
        }

        // Resizes the text area. The height only changes once the finger has moved more than the
        // slop since dragY, and dragY resets after each applied step. Smaller moves therefore add
        // up until they cross the slop.
        ticiqiLayoutBinding.tcqSettingCl.setOnTouchListener { v, event ->
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    dragY = event.rawY
                }

                MotionEvent.ACTION_MOVE -> {
                    val deltaY = event.rawY - dragY
                    LogUtil.i(TAG, "tcqSettingCl---ACTION_MOVE-->${dragY}---->${event.rawY}---->$deltaY---->$touchSlop")
                    // 当移动距离大于最小滑动距离时才调整大小并更新最后位置
                    if (abs(deltaY) > touchSlop) {
                        isDragging = true
                        updateViewSize(deltaY)
                        dragY = event.rawY
                    }
                }

                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    isDragging = false
                    // The area's height has changed, so maxScrollY is recomputed from the new view
                    // height.
                    initializeTextMetrics()
                }

                else -> {
                    // 其他事件处理
                }
            }
            true
        }

        // 使用ViewTreeObserver确保布局完成后才执行初始化操作
        ticiqiLayoutBinding.contentTv.viewTreeObserver.addOnGlobalLayoutListener {
            // 检查TextView是否有Layout，避免卸载窗口时崩溃
            if (ticiqiLayoutBinding.contentTv.layout != null) {
                // A global layout can fire while the window is going away, when the TextView has
                // no layout yet.
                initializeTextMetrics()
            }
        }

        // 设置TextView的滚动属性
        ticiqiLayoutBinding.contentTv.movementMethod =
            ScrollingMovementMethod() // 允许TextView滚动
    }

    /**
     * 初始化文本相关的度量信息
     */
    private fun initializeTextMetrics() {
        // lineCount is zero before the first layout, and it is also zero for empty text. In that
        // case the else branch marks the metrics as not ready.
        totalLines = ticiqiLayoutBinding.contentTv.lineCount

        if (totalLines > 0) {
            lineHeight = ticiqiLayoutBinding.contentTv.lineHeight  // 获取真实行高

            // 获取实际的文本高度 (所有行的总高度)
            val textHeight = ticiqiLayoutBinding.contentTv.layout.height

            // The scroll limit leaves half the view showing at the end. Example: text height 1200
            // and view height 600 give maxScrollY 1200 - 300 = 900, and a negative result becomes
            // 0.
            val contentViewHeight = ticiqiLayoutBinding.contentTv.height

            // 计算最大可滚动距离 (总文本高度 - 视图高度的一半)，确保不为负
            maxScrollY = Math.max(0, textHeight - contentViewHeight / 2)

            LogUtil.i(
                TAG,
                "Text metrics initialized. Total lines: $totalLines, Line height: $lineHeight, Content height: $textHeight, View height: $contentViewHeight, MaxScrollY: $maxScrollY"
            )
            isTextMetricsInitialized = true
        } else {
            maxScrollY = 0
            isTextMetricsInitialized = false
        }
        // Colours are reapplied even when the metrics are not ready; applyTextStyles then logs a
        // warning and returns.
        applyTextStyles()
    }


    /**
     * 更新视图位置
     */
    private fun updateViewPosition(deltaX: Float, deltaY: Float) {
        val params = layoutParams as? ViewGroup.MarginLayoutParams
        params?.let {
            //X轴拖动不做处理
            it.topMargin += deltaY.toInt()
            // Only the top margin changes, and only when the parent uses margin layout params; the
            // horizontal delta is ignored. Example: a deltaY of 37.8 moves the view down 37
            // pixels.
            requestLayout()
        }
    }

    /**
     * 更新视图大小
     */
    private fun updateViewSize(deltaY: Float) {
        // The height is changed on the container contentCl, not on the TextView itself.
        val layoutParams = ticiqiLayoutBinding.contentCl.layoutParams
        // The delta is added to the current height, which never goes below one text line.
        layoutParams.height = (layoutParams.height + deltaY.toInt()).coerceAtLeast(maxOf(1, lineHeight)) // 增加高度
        ticiqiLayoutBinding.contentCl.layoutParams = layoutParams
    }

    fun setText(message: String) {
        ticiqiLayoutBinding.contentTv.text = message
        // Runs before the post below, so the new text starts at the top with the first line
        // highlighted and without an old animation still running.
        resetScrollState()
        // 等待布局完成后初始化文本度量信息
        post {
            // 检查TextView是否有Layout，避免崩溃
            if (ticiqiLayoutBinding.contentTv.layout != null) {
                initializeTextMetrics()
                // resetScrollState leaves isAutoScrolling as it was, so new text keeps scrolling
                // if scrolling was on.
                if (isAutoScrolling) {
                    //开始自动滚动
                    startAutoScroll()
                }
            }
        }
    }

    private fun showControl(isShow: Boolean) {
        // INVISIBLE keeps the space these controls take, so hiding them does not shift the layout.
        ticiqiLayoutBinding.tcqSettingCl.visibility = if (isShow) View.VISIBLE else View.INVISIBLE
        ticiqiLayoutBinding.tcqMoveIv.visibility = if (isShow) View.VISIBLE else View.INVISIBLE
        ticiqiLayoutBinding.tcqCloseIv.visibility = if (isShow) View.VISIBLE else View.INVISIBLE
    }

    fun getText(): String {
        return ticiqiLayoutBinding.contentTv.text.toString()
    }

    private fun resetScrollState() {
        currentHighlightStartLine = 0
        cancelScrollAnimation()
        ticiqiLayoutBinding.contentTv.scrollTo(0, 0) // 重置滚动位置

        // The margin goes back to its starting value, so startContinuousScroll computes a scroll
        // distance of 0 for the new text.
        toTopDistance = 200L
        val params = ticiqiLayoutBinding.contentTv.layoutParams as ConstraintLayout.LayoutParams
        params.topMargin = toTopDistance.toInt() // 重置上边距
        ticiqiLayoutBinding.contentTv.layoutParams = params // 设置新的布局参数

        isTextMetricsInitialized = false
        // Stops pending highlight steps from the previous text advancing the new text.
        scrollHandler.removeCallbacksAndMessages(null) // 清除所有Handler回调
    }

    /**
     * 高亮显示指定内容
     */
    private fun applyTextStyles() {
        // The line offsets come from the TextView's layout, so styling waits until the metrics
        // have been read.
        if (!isTextMetricsInitialized || totalLines <= 0) {
            LogUtil.w(TAG, "Text metrics not initialized. Skipping style application.")
            return
        }

        // 1. 获取整个文本内容和布局信息
        val fullTextContent = ticiqiLayoutBinding.contentTv.text.toString()
        if (fullTextContent.isEmpty()) return

        // 2. 创建一个新的 SpannableStringBuilder，因为 spans 只能用于 Spannable
        val spannable = SpannableStringBuilder(fullTextContent)
        // The spans are built on a fresh copy of the plain text, so the spans from the last pass
        // are dropped rather than added to.
        val layout = ticiqiLayoutBinding.contentTv.layout ?: return
        LogUtil.i(TAG, "applyTextStyles--->currentHighlightStartLine--->${currentHighlightStartLine}")

        // Each line's offsets come from the current layout, so every styled range matches the line
        // breaks on screen.
        for (lineIndex in 0 until totalLines) {
            if (lineIndex >= totalLines) return // 防止越界

            val startOffset = layout.getLineStart(lineIndex)
            val endOffset = layout.getLineEnd(lineIndex)

            // 确保起始不大于结束 (避免空行或异常)
            if (startOffset >= endOffset) continue

            val color = when {
                lineIndex < currentHighlightStartLine -> Color.GRAY
                (lineIndex == currentHighlightStartLine || (lineIndex == currentHighlightStartLine + 1) && (lineIndex < totalLines)) -> Color.YELLOW
                else -> Color.WHITE
            }

            // A failed span is logged and that line is left unstyled, so the other lines are still
            // coloured.
            try {
                // 3. 设置前景色
                spannable.setSpan(
                    ForegroundColorSpan(color),
                    startOffset, endOffset,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                )
                // 4. 设置字号
                spannable.setSpan(
                    AbsoluteSizeSpan(textSize, true),  // true 表示单位为 dip
                    startOffset, endOffset,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                )
            } catch (e: Exception) {
                LogUtil.e(TAG, "Error applying style to line $lineIndex (start=$startOffset, end=$endOffset): ${e.message}")
                // 出现异常时，继续处理下一行，而不中断整个循环
                continue
            }
        }

        // 5. 将修改后的 Spannable 重新设置给 TextView
        ticiqiLayoutBinding.contentTv.text = spannable

    }

    /**
     * Moves the highlight one line per call and does not read the scroll position. At the last
     * line it stops the Handler and leaves the highlight where it is.
     */
    private fun updateHighlightFromScrollPosition() {
        if (!isTextMetricsInitialized || totalLines <= 0) return

        if (currentHighlightStartLine < totalLines - 1) {
            currentHighlightStartLine += 1 // 推进到下一行
            LogUtil.i(TAG, "updateHighlightFromScrollPosition---->$currentHighlightStartLine")
        } else {
            LogUtil.i(TAG, "updateHighlightFromScrollPosition---->end")
            scrollHandler.removeCallbacksAndMessages(null) // 到达最后一行，停止后续高亮更新
        }
        // The text is restyled on every tick, including the last one.
        applyTextStyles()
    }

    // 开始自动滚动 (可由按钮触发等)
    fun startAutoScroll(isContinue: Boolean? = false) {
        // 必须先初始化文本度量信息
        if (!isTextMetricsInitialized) {
            // Needs setText's post, or a layout pass, to have run initializeTextMetrics first.
            LogUtil.e(TAG, "Text metrics not initialized. Cannot start scrolling.")
            return
        }

        // 如果文本行数、行高或最大滚动距离无效，则不启动滚动
        if (totalLines <= 0 || lineHeight <= 0 || maxScrollY <= 0) {
            LogUtil.e(TAG, "Invalid text metrics. Cannot start scrolling.")
            return
        }

        // This is set before the animation starts, so the highlight Handler keeps rescheduling
        // from its first message.
        isAutoScrolling = true
        startContinuousScroll() // 开始持续滚动
    }

    /**
     * Sets up a time-based animation from the current scroll distance to maxScrollY, then starts
     * the highlight Handler and the first frame callback.
     */
    private fun startContinuousScroll() {
        cancelScrollAnimation()
        // Because 200 minus toTopDistance equals the distance already scrolled, the animation
        // restarts from where the text now sits. Example: toTopDistance 50 gives a start of 150.
        scrollFromValue = ticiqiLayoutBinding.contentTv.scrollY + (200L - toTopDistance).toInt()
        scrollToValue = maxScrollY
        scrollTotalDurationMs = ((totalLines - currentHighlightStartLine) * lineScrollDuration).coerceAtLeast(1000) // 至少1秒，避免除零
        lastAnimatedValue = scrollFromValue
        scrollStartTimeNanos = System.nanoTime()
        scrollElapsedOnPauseNanos = 0L
        isScrollRunning = true
        isScrollPaused = false
        showControl(false)
        // 启动高亮更新Handler，首次延迟两个行滚动时间
        scrollHandler.removeCallbacksAndMessages(null)
        // The first highlight step waits two line durations, and each later step waits one.
        scrollHandler.sendEmptyMessageDelayed(0, lineScrollDuration * 2)

        choreographer.postFrameCallback(scrollFrameCallback)
    }

    /**
     * Stops the frames and shows the controls. It does not clear pending highlight messages or
     * isAutoScrolling.
     */
    private fun cancelScrollAnimation() {
        isScrollRunning = false
        isScrollPaused = false
        choreographer.removeFrameCallback(scrollFrameCallback)
        showControl(true)
    }

    /**
     * Only the Handler is restarted here, with one line duration before its first step.
     */
    private fun startHighlightUpdates(totalLinesToScrollInSegment: Int) {
        scrollHandler.removeCallbacksAndMessages(null) // 清除之前的高亮任务
        // 第一次调用延迟一个行滚动时间，然后启动后续逻辑
        if (totalLinesToScrollInSegment <= 0) return // 没有行滚动，无需更新高亮
        scrollHandler.sendEmptyMessageDelayed(0, lineScrollDuration)
    }

    fun resumeScroll() {
        LogUtil.e(TAG, "resumeScroll")
        if (isScrollRunning && isScrollPaused) {
            isScrollPaused = false
            val elapsed = scrollElapsedOnPauseNanos
            // Moving the start time back by the elapsed time makes the next frame's progress match
            // the moment of the pause.
            scrollStartTimeNanos = System.nanoTime() - elapsed
            choreographer.postFrameCallback(scrollFrameCallback)
        }
        // This is set even when no animation was paused, so the highlight still advances over the
        // remaining lines.
        isAutoScrolling = true
        // 根据当前高亮行计算剩余行数，重新启动高亮更新
        val linesRemaining = totalLines - currentHighlightStartLine
        if (linesRemaining > 0) {
            startHighlightUpdates(linesRemaining)
        }
    }

    fun pauseScroll() {
        if (isScrollRunning && !isScrollPaused) {
            isScrollPaused = true
            // The elapsed time is saved so that resumeScroll can rebuild the start time from it.
            scrollElapsedOnPauseNanos = System.nanoTime() - scrollStartTimeNanos
            choreographer.removeFrameCallback(scrollFrameCallback)
        }
        isAutoScrolling = false
        // The Handler is stopped as well, so the highlight does not move while the text is still.
        scrollHandler.removeCallbacksAndMessages(null) // 停止高亮更新
    }

    // 停止滚动 (例如页面不可见时调用)
    fun stopAutoScroll() {
        // Used for a full stop: the controls come back and a later start measures the distance
        // again from toTopDistance.
        isAutoScrolling = false
        scrollHandler.removeCallbacksAndMessages(null) // 停止高亮更新
        cancelScrollAnimation()   // 停止滚动动画
    }

    // 设置滚动速度
    fun setScrollSpeed(lineDuration: Int) {
        // The result depends on textSize at call time, so the size should be set first; a later
        // size change does not recompute it. Example: textSize 30 with lineDuration 45 gives 3500
        // ms per line, a value missing from the table gives 3000 ms, and sizes other than 24, 27,
        // 30, 33 and 36 also give 3000 ms.
        this.lineScrollDuration = when (textSize) {
            24 -> {
                when (lineDuration) {
                    20 -> 4500L
                    25 -> 4250L
                    30 -> 4000L
                    35 -> 3500L
                    40 -> 3000L
                    45 -> 2500L
                    50 -> 2000L
                    55 -> 1500L
                    60 -> 1000L
                    else -> 3000L
                }
            }

            27 -> {
                when (lineDuration) {
                    25 -> 4500L
                    30 -> 4250L
                    35 -> 4000L
                    40 -> 3500L
                    45 -> 3000L
                    50 -> 2500L
                    55 -> 2000L
                    60 -> 1500L
                    65 -> 1000L
                    else -> 3000L
                }
            }

            30 -> {
                when (lineDuration) {
                    30 -> 4500L
                    35 -> 4250L
                    40 -> 4000L
                    45 -> 3500L
                    50 -> 3000L
                    55 -> 2500L
                    60 -> 2000L
                    65 -> 1500L
                    70 -> 1000L
                    else -> 3000L
                }
            }

            33 -> {
                when (lineDuration) {
                    40 -> 4500L
                    45 -> 4250L
                    50 -> 4000L
                    55 -> 3500L
                    60 -> 3000L
                    65 -> 2500L
                    70 -> 2000L
                    75 -> 1500L
                    80 -> 1000L
                    else -> 3000L
                }
            }

            36 -> {
                when (lineDuration) {
                    55 -> 4500L
                    60 -> 4250L
                    65 -> 4000L
                    70 -> 3500L
                    75 -> 3000L
                    80 -> 2500L
                    85 -> 2000L
                    90 -> 1500L
                    95 -> 1000L
                    else -> 3000L
                }
            }

            else -> {
                3000L
            }
        }
        // The new duration applies to the next highlight delay and the next animation start, not
        // to an animation already running.
        LogUtil.i(TAG, "设置滚动速度: $lineScrollDuration -> $textSize ---->$lineDuration")

    }

    // 字号大小
    fun setScrollTextSize(tSize: Int) {
        // The TextView setter takes scaled pixels, and the same number is later written into the
        // line spans in dip.
        this.textSize = tSize
        ticiqiLayoutBinding.contentTv.textSize = tSize.toFloat()
        LogUtil.i(TAG, "setScrollTextSize--->$tSize")
        // 重新应用文本度量，因为字体大小变化会影响布局
        ticiqiLayoutBinding.contentTv.invalidate() // 确保TextView更新
        // Line breaks change with the size, so the metrics and highlight colours are rebuilt after
        // the next layout.
        post { // 等待TextView完成下一轮布局
            // 检查TextView是否有Layout，避免崩溃
            if (ticiqiLayoutBinding.contentTv.layout != null) {
                initializeTextMetrics() // 必须重新计算度量
            }
        }
    }

    // 在View从窗口分离时停止滚动
    override fun onDetachedFromWindow() {
        // Stops the frame callbacks and Handler messages once the view leaves the window, so they
        // cannot keep updating it.
        super.onDetachedFromWindow()
        stopAutoScroll()
        scrollHandler.removeCallbacksAndMessages(null)
    }

    data class TextStyle(val color: Int, val textSize: Int)

    /**
     * An inner class, so it reads and advances the layout's highlight state directly.
     */
    inner class MyHandler(looper: Looper) : Handler(looper) {
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)

            updateHighlightFromScrollPosition()

            // 检查是否到达末尾。如果末尾了，则移除所有回调。
            // 注意：总有一行（最后一行）本身是被高亮的，所以只有当 currentHighlightStartLine 达到 totalLines - 1 时才停止。
            if (currentHighlightStartLine < totalLines - 1 && isAutoScrolling) {
                // Each step schedules the next one, so pausing or stopping only has to remove the
                // pending message.
                sendEmptyMessageDelayed(0, lineScrollDuration) // 按行滚动时间延迟推进下一行
            } else {
                this.removeCallbacksAndMessages(null)
            }
        }
    }

    /**
     * Animation state shared by start, pause, resume and the frame callback; it is only changed on
     * the main thread.
     */
    private var scrollStartTimeNanos: Long = 0L
    private var scrollTotalDurationMs: Long = 0L
    private var scrollFromValue: Int = 0
    private var scrollToValue: Int = 0
    private var lastAnimatedValue: Int = 0
    private var scrollElapsedOnPauseNanos: Long = 0L
    private var lineScrollDuration: Long = 3000L
    private var isScrollRunning = false
    /**
     * The text is moved by changing the TextView's top margin, not by calling scrollTo, so every
     * frame triggers a new layout.
     */
    private val scrollFrameCallback = object : Choreographer.FrameCallback {
        override fun doFrame(frameTimeNanos: Long) {

            if (!isScrollRunning || isScrollPaused) return

            // This uses System.nanoTime rather than frameTimeNanos, so it matches the clock that
            // start, pause and resume use.
            val elapsedNanos = System.nanoTime() - scrollStartTimeNanos
            val totalNanos = scrollTotalDurationMs * 1_000_000L
            val progress = (elapsedNanos.toFloat() / totalNanos).coerceIn(0f, 1f)
            // A linear position. Example: from 150 to 900 at progress 0.5 gives 525.
            val newValue = scrollFromValue + ((scrollToValue - scrollFromValue) * progress).toInt()
            val dy = newValue - lastAnimatedValue
            // Only the change since the last frame is subtracted, so rounding in each frame's
            // value does not add up over the animation.
            toTopDistance -= dy

            val params =
                ticiqiLayoutBinding.contentTv.layoutParams as ConstraintLayout.LayoutParams
            params.topMargin = toTopDistance.toInt()
            ticiqiLayoutBinding.contentTv.layoutParams = params // 设置新的布局参数

            lastAnimatedValue = newValue

            // At full progress the callback stops rescheduling itself and the controls are shown
            // again. The highlight Handler runs on its own and may still be stepping.
            if (progress < 1f) {
                choreographer.postFrameCallback(this)
            } else {
                isScrollRunning = false
                showControl(true)
            }
        }
    }
}
