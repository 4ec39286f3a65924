/*
 * Sizes every child to the video's aspect ratio within this layout's own measured box and centres
 * it, either fitting inside the box or covering it.
 */
package com.lorbezo.ai.ui.dev.pip

import android.content.Context
import android.widget.FrameLayout
import kotlin.math.abs

/**
 * 子视图按视频比例居中放置：默认完整显示（fitCenter）；cover 时填满（可裁切）。
 * 尺寸为 0 时跳过。
 */
internal class VideoAspectFrameLayout(context: Context) : FrameLayout(context) {
    var cover: Boolean = false
        set(value) {
            if (field != value) {
                field = value
                requestLayout()
            }
        }
    private var videoAspect: Float = 0f

    fun setVideoAspect(aspect: Float) {
        // Non-positive ratios and changes under 0.0001 are ignored, so tiny differences do not
        // force a relayout.
        if (aspect > 0f && abs(aspect - videoAspect) > 0.0001f) {
            videoAspect = aspect
            requestLayout()
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        val w = measuredWidth
        val h = measuredHeight
        if (w <= 0 || h <= 0) return
        val aspect = videoAspect
        // Until a positive ratio is set, children keep whatever size their own params give.
        if (aspect <= 0f) return
        val vw = w.toFloat()
        val vh = h.toFloat()
        val cw: Int
        val ch: Int
        // Cover matches the dimension that makes the child overflow. For example, a 1000x500 box
        // with 16/9 video gives 1000x562, while fit gives 888x500.
        if (cover) {
            val viewAspect = vw / vh
            if (aspect > viewAspect) {
                ch = h
                cw = (vh * aspect).toInt()
            } else {
                cw = w
                ch = (vw / aspect).toInt()
            }
        } else {
            if (aspect > vw / vh) {
                cw = w
                ch = (vw / aspect).toInt()
            } else {
                ch = h
                cw = (vh * aspect).toInt()
            }
        }
        for (i in 0 until childCount) {
            val child = getChildAt(i)
            val lp = child.layoutParams as FrameLayout.LayoutParams
            // Params are only reassigned when they differ, because setting them requests another
            // layout that would otherwise repeat on every pass.
            if (lp.width != cw || lp.height != ch || lp.gravity != android.view.Gravity.CENTER) {
                lp.width = cw
                lp.height = ch
                lp.gravity = android.view.Gravity.CENTER
                child.layoutParams = lp
            }
        }
    }
}
