/*
 * Maps the seek bar's 0..SEEK_MAX progress onto the horizontal position of the puzzle piece,
 * scaled to the laid-out width of the content area. The piece's displayed width and offset are
 * recomputed on every progress change and on every layout change of the content. On release, the
 * offset is converted back to cover-image pixels for DragListenner. The host toggles the bar with
 * setSBUnMove, ok and fail, and the bar also disables itself on release.
 */
package com.lorbezo.lib.captcha.widget

import android.animation.ObjectAnimator
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.SeekBar
import com.lorbezo.lib.captcha.R
import com.lorbezo.lib.captcha.databinding.DragViewBinding

/**
 * 滑块拼图控件：底图上叠放拼图块，拖动下方滑条移动拼图块，松手时回调拼图块在底图上的横坐标（底图像素）。
 */
class DragImageView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : FrameLayout(context, attrs, defStyleAttr), SeekBar.OnSeekBarChangeListener {

    private val binding = DragViewBinding.inflate(LayoutInflater.from(context), this, true)

    /** 底图、拼图块的原始宽度（像素），坐标按底图像素换算。 */
    private var coverWidth = 0
    /**
     * Both widths stay 0 until setUp, and while coverWidth is 0 the piece is neither sized nor
     * moved.
     */
    private var blockWidth = 0

    private var dragListenner: DragListenner? = null

    /** 加载失败时点击提示区域的回调。 */
    var onRefreshClick: (() -> Unit)? = null

    init {
        binding.dragSb.max = SEEK_MAX
        binding.dragSb.setOnSeekBarChangeListener(this)
        binding.llRefresh.setOnClickListener { onRefreshClick?.invoke() }
        // 内容区尺寸变化后重新计算拼图块的显示宽度和位置
        binding.dragFlContent.addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ ->
            updateBlock(binding.dragSb.progress)
        }
        // The bar starts disabled, with the refresh prompt showing, until setUp and
        // setSBUnMove(true).
        setSBUnMove(false)
    }

    fun setDragListenner(listener: DragListenner?) {
        dragListenner = listener
    }

    /**
     * 设置底图和拼图块，并回到初始状态。
     */
    fun setUp(cover: Bitmap, block: Bitmap) {
        coverWidth = cover.width
        blockWidth = block.width
        binding.dragIvCover.setImageBitmap(cover)
        binding.dragIvBlock.setImageBitmap(block)
        reset()
    }

    /**
     * 滑条是否可拖动；不可拖动时显示加载失败提示。
     */
    fun setSBUnMove(enable: Boolean) {
        binding.dragSb.isEnabled = enable
        binding.llRefresh.visibility = if (enable) View.GONE else View.VISIBLE
    }

    fun ok() {
        binding.dragSb.isEnabled = false
        showTips(context.getString(R.string.verification_success), COLOR_OK)
        // 成功时从左到右闪过一道光
        val flash = binding.dragVFlash
        flash.visibility = View.VISIBLE
        // The flash slides from just off the left edge to the right edge of the content over
        // FLASH_TIME.
        ObjectAnimator.ofFloat(flash, View.TRANSLATION_X, -flash.width.toFloat(), binding.dragFlContent.width.toFloat())
            .setDuration(FLASH_TIME)
            .start()
    }

    fun fail() {
        binding.dragSb.isEnabled = false
        showTips(context.getString(R.string.verification_failed), COLOR_FAIL)
    }

    private fun reset() {
        // Setting progress to 0 only reports a change when it was not already 0, so updateBlock(0)
        // below covers that case too.
        binding.dragSb.progress = 0
        binding.dragTvTips.visibility = View.GONE
        binding.dragTvTips2.visibility = View.VISIBLE
        binding.dragVFlash.visibility = View.GONE
        updateBlock(0)
    }

    private fun showTips(text: String, color: Int) {
        binding.dragTvTips.text = text
        binding.dragTvTips.setBackgroundColor(color)
        binding.dragTvTips.visibility = View.VISIBLE
    }

    /** 拼图块在控件中的显示宽度：与底图同比例缩放。 */
    private fun blockDisplayWidth(): Int {
        val contentWidth = binding.dragFlContent.width
        if (coverWidth <= 0 || contentWidth <= 0) return 0
        // Integer division: cover 310, piece 47 and content 620 give 620 * 47 / 310 = 94 px.
        return contentWidth * blockWidth / coverWidth
    }

    /** 拼图块左边缘相对内容区的位移（px）。 */
    private fun blockOffset(progress: Int): Float {
        val range = binding.dragFlContent.width - blockDisplayWidth()
        // With the numbers above, range is 620 - 94 = 526, so progress 500 of 1000 puts the piece
        // 263 px from the left.
        return if (range <= 0) 0f else range * progress / SEEK_MAX.toFloat()
    }

    private fun updateBlock(progress: Int) {
        val width = blockDisplayWidth()
        val params = binding.dragIvBlock.layoutParams
        // Reassigning layoutParams only when the width changes stops the layout listener, which
        // calls back here, from requesting layout again and again.
        if (width > 0 && params.width != width) {
            params.width = width
            binding.dragIvBlock.layoutParams = params
        }
        binding.dragIvBlock.translationX = blockOffset(progress)
    }

    override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
        updateBlock(progress)
        binding.dragTvTips2.visibility = if (progress > 0) View.GONE else View.VISIBLE
    }

    override fun onStartTrackingTouch(seekBar: SeekBar) {
        binding.dragTvTips.visibility = View.GONE
    }

    override fun onStopTrackingTouch(seekBar: SeekBar) {
        val contentWidth = binding.dragFlContent.width
        // Before layout or setUp, a release is ignored: the bar stays enabled and no position is
        // reported.
        if (contentWidth <= 0 || coverWidth <= 0) return
        // 换算回底图像素坐标，等待校验结果期间不可再拖动
        val x = blockOffset(seekBar.progress).toDouble() * coverWidth / contentWidth
        // The bar stays disabled until the host reports a result and loads new data.
        seekBar.isEnabled = false
        dragListenner?.onDrag(x)
    }

    interface DragListenner {
        /**
         * @param position 拼图块左边缘在底图上的横坐标（底图像素）
         */
        fun onDrag(position: Double)
    }

    companion object {
        private const val SEEK_MAX = 1000
        private const val FLASH_TIME = 800L
        private val COLOR_OK = Color.parseColor("#CC52CCBA")
        private val COLOR_FAIL = Color.parseColor("#CCD9534F")
    }
}
