/*
 * Paints a checkerboard backdrop: the view is filled with one color, then alternating square tiles
 * are collected into one path and drawn in a second color in a single call.
 */
package com.lorbezo.ai.ui.dev.pagviewer

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.view.View

class PagBackgroundView(context: Context) : View(context) {
    private val path = Path()
    private val paint = Paint()

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        canvas.drawColor(Color.parseColor("#32CD32"))

        // Tiles are 8 dp; coerceAtLeast(1) keeps the step positive so both loops advance, e.g.
        // density 2.0 gives 16 px tiles.
        val tileSize = (8 * resources.displayMetrics.density).toInt().coerceAtLeast(1)
        val height = height
        val width = width
        // The path field is reused on every draw, so it is cleared here to drop the previous
        // pass's tiles.
        path.reset()
        var y = 0
        while (y < height) {
            val rowIndex = y / tileSize
            // Checkerboard: odd rows start with a filled tile, even rows with a gap
            var x = if (rowIndex % 2 == 1) 0 else tileSize
            while (x < width) {
                path.addRect(
                    x.toFloat(),
                    y.toFloat(),
                    (x + tileSize).toFloat(),
                    (y + tileSize).toFloat(),
                    Path.Direction.CCW,
                )
                x += tileSize * 2
            }
            y += tileSize
        }
        paint.color = Color.parseColor("#2AAE2A")
        canvas.drawPath(path, paint)
    }
}
