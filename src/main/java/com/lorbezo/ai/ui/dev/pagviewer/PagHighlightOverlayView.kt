/*
 * Draws a translucent filled, outlined box over each stored rectangle and, when the label is
 * non-empty, a rounded badge holding that text near the top-left corner. updateHighlight replaces
 * the stored state and calls invalidate, and onDraw reads only that state.
 */
package com.lorbezo.ai.ui.dev.pagviewer

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.view.View

class PagHighlightOverlayView(context: Context) : View(context) {
    private val fillPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val strokePaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val badgePaint = Paint(Paint.ANTI_ALIAS_FLAG)

    private var rects: List<RectF> = emptyList()
    private var label: String = ""

    init {
        fillPaint.color = Color.parseColor("#3343A5FF")
        fillPaint.style = Paint.Style.FILL
        strokePaint.color = Color.parseColor("#FF43A5FF")
        strokePaint.strokeWidth = 2f * resources.displayMetrics.density
        strokePaint.style = Paint.Style.STROKE
        textPaint.color = Color.WHITE
        textPaint.textSize = 12f * resources.displayMetrics.scaledDensity
        badgePaint.color = Color.parseColor("#B3142033")
        badgePaint.style = Paint.Style.FILL
    }

    fun updateHighlight(targetRects: List<RectF>?, targetLabel: String?) {
        // Null clears all boxes; toList makes a new list, but the RectF objects stay shared with
        // the caller.
        this.rects = targetRects?.toList() ?: emptyList()
        this.label = targetLabel ?: ""
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        rects.forEach { rect ->
            canvas.drawRect(rect, fillPaint)
            canvas.drawRect(rect, strokePaint)
        }
        if (label.isNotEmpty()) {
            val padding = 8f * resources.displayMetrics.density
            val badgeHeight = 28f * resources.displayMetrics.density
            val textWidth = textPaint.measureText(label)
            // The badge is 28 dp tall with 8 dp margins, and its width is the text width plus 8 dp
            // on each side, e.g. at density 1 with 100 px of text it spans x 8 to 124.
            val badgeRect = RectF(
                padding,
                padding,
                padding * 3 + textWidth,
                padding + badgeHeight,
            )
            canvas.drawRoundRect(badgeRect, badgeHeight / 2f, badgeHeight / 2f, badgePaint)
            canvas.drawText(
                label,
                badgeRect.left + padding,
                badgeRect.centerY() + textPaint.textSize * 0.35f,
                textPaint,
            )
        }
    }
}
