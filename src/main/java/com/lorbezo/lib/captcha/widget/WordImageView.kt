/*
 * Collects taps on the cover image until wordCount points are gathered, then reports them in cover
 * pixels through WordListenner. acceptTaps gates the taps: reset opens it only when both the cover
 * width and wordCount are positive. Reaching the count, ok and fail all close it. Each accepted
 * tap adds a numbered marker view, and reset removes those views again.
 */
package com.lorbezo.lib.captcha.widget

import android.animation.ObjectAnimator
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import com.lorbezo.lib.captcha.databinding.WordViewBinding
import com.lorbezo.lib.captcha.model.Point

/**
 * 点选文字控件：在底图上依次点击指定的文字，每次点击处显示序号标记，点满后回调各点在底图上的坐标（底图像素）。
 */
class WordImageView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : FrameLayout(context, attrs, defStyleAttr) {

    private val binding = WordViewBinding.inflate(LayoutInflater.from(context), this, true)

    private var coverWidth = 0
    private var wordCount = 0
    private var acceptTaps = false
    private val points = mutableListOf<Point>()
    private val markers = mutableListOf<View>()
    private var wordListenner: WordListenner? = null

    init {
        // Returning true for every event, including the down event, is what makes the matching up
        // event arrive here.
        binding.wordIvCover.setOnTouchListener { _, event ->
            if (event.action == MotionEvent.ACTION_UP) addPoint(event.x, event.y)
            true
        }
    }

    fun setWordListenner(listener: WordListenner?) {
        wordListenner = listener
    }

    /**
     * 设置底图和需要点击的文字个数，并清除已点的标记。
     */
    fun setUp(cover: Bitmap, wordCount: Int) {
        coverWidth = cover.width
        this.wordCount = wordCount
        binding.wordIvCover.setImageBitmap(cover)
        reset()
    }

    fun reset() {
        points.clear()
        markers.forEach { binding.wordFlContent.removeView(it) }
        markers.clear()
        binding.wordVFlash.visibility = View.GONE
        acceptTaps = coverWidth > 0 && wordCount > 0
    }

    fun ok() {
        acceptTaps = false
        val flash = binding.wordVFlash
        flash.visibility = View.VISIBLE
        ObjectAnimator.ofFloat(flash, View.TRANSLATION_X, -flash.width.toFloat(), binding.wordFlContent.width.toFloat())
            .setDuration(FLASH_TIME)
            .start()
    }

    fun fail() {
        acceptTaps = false
        // Only markers already placed turn to the failure colour; taps stay closed until reset or
        // setUp.
        markers.forEach { (it.background as? GradientDrawable)?.setColor(COLOR_FAIL) }
    }

    private fun addPoint(viewX: Float, viewY: Float) {
        val viewWidth = binding.wordIvCover.width
        // Taps after the count is reached, or before the view has a width, are ignored.
        if (!acceptTaps || viewWidth <= 0 || points.size >= wordCount) return
        // 按底图缩放比例换算回底图像素坐标
        val scale = coverWidth.toDouble() / viewWidth
        points.add(Point(viewX * scale, viewY * scale))
        addMarker(viewX, viewY, points.size)
        if (points.size == wordCount) {
            acceptTaps = false
            // A copy is passed, so a later reset that clears points does not change what the
            // listener received.
            wordListenner?.onWordClick(points.toList())
        }
    }

    private fun addMarker(viewX: Float, viewY: Float, number: Int) {
        // 22 dp at density 2 is 44 px; the margins centre the marker on the tap, so (200, 100)
        // gives margins 178 and 78.
        val size = (MARKER_SIZE_DP * resources.displayMetrics.density).toInt()
        val marker = TextView(context).apply {
            text = number.toString()
            gravity = Gravity.CENTER
            setTextColor(Color.WHITE)
            textSize = 12f
            background = GradientDrawable().apply {
                shape = GradientDrawable.OVAL
                setColor(COLOR_MARKER)
            }
        }
        val params = LayoutParams(size, size).apply {
            leftMargin = (viewX - size / 2f).toInt()
            topMargin = (viewY - size / 2f).toInt()
        }
        binding.wordFlContent.addView(marker, params)
        markers.add(marker)
    }

    interface WordListenner {
        /**
         * @param points 依次点击的坐标（底图像素）
         */
        fun onWordClick(points: List<Point>)
    }

    companion object {
        private const val MARKER_SIZE_DP = 22
        private const val FLASH_TIME = 800L
        private val COLOR_MARKER = Color.parseColor("#FF7514FF")
        private val COLOR_FAIL = Color.parseColor("#FFD9534F")
    }
}
