/*
 * Draws a ring progress indicator: a full background circle, an arc sweeping clockwise from the
 * top in proportion to a 0–100 value, and the percentage as centred text. onSizeChanged computes
 * the centre, radius and arc bounds that onDraw reads. setProgress clamps the value and requests a
 * redraw.
 */
package com.lorbezo.ai.util.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import com.lorbezo.ai.R
import com.lorbezo.ai.util.DensityUtil
import kotlin.math.max
import kotlin.math.min

class CircularProgressView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(
    context, attrs, defStyleAttr
) {
    private val backgroundPaint: Paint
    private val progressPaint: Paint
    private val textPaint: Paint
    private lateinit var rect: RectF
    private var progress = 0
    private var centerX = 0f
    private var centerY = 0f
    private var radius = 0f
    private val textBounds = Rect()

    /**
     * Shared by both ring paints and subtracted twice from the radius, so the stroke stays inside
     * the view.
     */
    private var strokeWidth : Float = DensityUtil.getInstance().dp2px(context,8F).toFloat()

    init {
        // 初始化背景画笔
        backgroundPaint = Paint(Paint.ANTI_ALIAS_FLAG)
        backgroundPaint.setColor(context.getColor(R.color.color_66ffffff))
        backgroundPaint.setStyle(Paint.Style.STROKE)
        backgroundPaint.setStrokeCap(Paint.Cap.ROUND)
        backgroundPaint.setStrokeWidth(strokeWidth)

        // 初始化进度画笔
        progressPaint = Paint(Paint.ANTI_ALIAS_FLAG)
        progressPaint.setColor(context.getColor(R.color.color_7514ff))
        progressPaint.setStyle(Paint.Style.STROKE)
        progressPaint.setStrokeCap(Paint.Cap.ROUND)
        progressPaint.setStrokeWidth(strokeWidth)

        // 初始化文本画笔
        textPaint = Paint(Paint.ANTI_ALIAS_FLAG)
        textPaint.setColor(Color.WHITE)
        textPaint.setTextAlign(Paint.Align.CENTER)
        val textSize : Float = DensityUtil.getInstance().dp2px(context,24F).toFloat()
        textPaint.setTextSize(textSize) // 24dp转换为像素

    }

    // 计算中心点和半径
    protected override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        centerX = w / 2f
        centerY = h / 2f
        // For example, a 200x300 px view with a 24 px stroke gives radius 100 - 48 = 52 px. rect
        // is lateinit and assigned only here, so onDraw depends on this having run.
        radius = min(w, h) / 2f - strokeWidth * 2
        rect = RectF(
            centerX - radius,
            centerY - radius,
            centerX + radius,
            centerY + radius
        )
    }

    protected override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        // 绘制背景圆环
        canvas.drawCircle(centerX, centerY, radius, backgroundPaint)

        // 绘制进度弧线
        val sweepAngle: Float = (progress * 360f / 100f)

        // A start angle of -90 places the arc's start at twelve o'clock, and the positive sweep
        // runs clockwise.
        canvas.drawArc(rect, -90f, sweepAngle, false, progressPaint)


        // 绘制进度文本
        val text = "$progress%"
        textPaint.getTextBounds(text, 0, text.length, textBounds)
        val textHeight = textBounds.height()
        // The text is drawn from its baseline, so half the measured text height is added to
        // roughly centre the digits vertically.
        canvas.drawText(text, centerX, centerY + textHeight / 2f, textPaint)
    }

    fun setProgress(progress: Int) {
        // Out-of-range input is clamped, so 150 becomes 100 and -5 becomes 0.
        this.progress = max(0, min(100, progress))
        invalidate()
    }
}
