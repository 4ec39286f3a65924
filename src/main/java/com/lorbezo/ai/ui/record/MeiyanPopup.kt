/*
 * Shows a bottom popup with a filter list and two sliders: one for voice speed with nine steps and
 * one for font size with five steps. Every choice is saved in the default MMKV store under
 * "filter_position", "font_size", "voice_speed_level" and "voice_speed", and is reported through
 * IContentClickListener. Taps and drags on either slider end up in setVoiceRadioClick or
 * setFontRadioClick. These two methods save the choice, work out the voice speed from the font
 * size and speed level with computeSpeedByFontAndLevel, and then redraw the checked button, the
 * highlight bar and the label. When the popup is built, the saved values are read back, the UI is
 * set from them, and the listener is told both values once.
 */
package com.lorbezo.ai.ui.record

import android.content.Context
import android.graphics.Rect
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.TouchDelegate
import android.view.View
import android.view.ViewGroup
import android.widget.PopupWindow
import android.widget.RadioButton
import androidx.constraintlayout.widget.ConstraintLayout
import com.lorbezo.ai.R
import com.lorbezo.ai.databinding.RecordBottomPopupLayoutBinding
import com.lorbezo.ai.ui.record.adapter.FilterAdapter
import com.lorbezo.ai.ui.record.adapter.FilterItem
import com.lorbezo.ai.util.DensityUtil
import com.tencent.mmkv.MMKV
import kotlin.math.roundToInt

/**
 * The caller passes in the listener that receives each change. The popup keeps no selection of its
 * own: it reads current values back from MMKV, so the choices carry over to later popups.
 */
class MeiyanPopup(
    val context: Context,
    val iContentClickListener: IContentClickListener
) : PopupWindow(context), View.OnClickListener {

    /**
     * The binding is inflated without a parent; its root becomes the contentView in init.
     */
    private val recordBottomPopupLayoutBinding: RecordBottomPopupLayoutBinding =
        RecordBottomPopupLayoutBinding.inflate(LayoutInflater.from(context))

    // 滤镜列表
    private val firstFilterItem = FilterItem("原相机", R.mipmap.icon_beauty_yuanxiangji)

    /**
     * An item's index in this list is the position that goes to onFilterItemClick and is saved as
     * "filter_position".
     */
    private val filterList = mutableListOf(
        firstFilterItem,
        firstFilterItem.copy("自然原生", R.mipmap.icon_beauty_ziranyuansheng),
        firstFilterItem.copy("元气淡彩", R.mipmap.icon_beauty_yuanqidancai),
        firstFilterItem.copy("清透网感", R.mipmap.icon_beauty_qingtouwanggan),
        firstFilterItem.copy("妆感美颜", R.mipmap.icon_beauty_zhuangganmeiyan),
        firstFilterItem.copy("盛世美颜", R.mipmap.icon_beauty_shengshimeiyan),
        firstFilterItem.copy("柔光素颜", R.mipmap.icon_beauty_rouguangsuyan),
        firstFilterItem.copy("盐系淡颜", R.mipmap.icon_beauty_yanxidanyan),
    )
    private lateinit var filterAdapter: FilterAdapter

    /**
     * Set on ACTION_DOWN and cleared on ACTION_UP or ACTION_CANCEL. A MOVE only changes the
     * selection while this is true, so a MOVE without a DOWN before it does nothing.
     */
    private var isSpeedDragging = false

    private var isFontDragging = false

    /**
     * onVoiceSpeedClick receives the speed value from the table in computeSpeedByFontAndLevel, not
     * the level. onFontSizeClick receives one of the FONT_ sizes. onFilterItemClick receives the
     * adapter position.
     */
    interface IContentClickListener {
        fun onVoiceSpeedClick(type: Int)

        fun onFontSizeClick(type: Int)

        fun onFilterItemClick(position: Int)
    }

    /**
     * The list index equals the SPEED_LEVEL_ constant, because SPEED_LEVEL_n is n - 1; this lets a
     * level be used directly as an index.
     */
    private lateinit var speedRadioButtons: List<RadioButton>

    /**
     * Indexes 0 to 4 map to FONT_SMALL through FONT_BIG in setFontRadioClick and
     * initializeDefaultSelections.
     */
    private lateinit var fontRadioButtons: List<RadioButton>

    /**
     * This joins both slider lists into one, so a single loop can send all 14 buttons to onClick.
     */
    private lateinit var radioControlGroup: List<RadioButton>


    init {
        contentView = recordBottomPopupLayoutBinding.root
        width = ViewGroup.LayoutParams.MATCH_PARENT
        // The popup is 206 dp tall, converted to pixels for this device.
        height = DensityUtil.getInstance().dp2px(context, 206F)
        setBackgroundDrawable(null)
        // 点击收起弹窗
        recordBottomPopupLayoutBinding.spreadTv.setOnClickListener {
            dismiss()
        }
        this.isOutsideTouchable = true
        // 设置弹出窗体动画效果
        this.animationStyle = R.style.take_photo_anim

        val mmkv = MMKV.defaultMMKV()
        // The adapter callback first notifies the listener and then saves the position, so the
        // choice survives the next time the popup is built.
        filterAdapter = FilterAdapter(context, filterList) { itemPosition ->
            iContentClickListener.onFilterItemClick(itemPosition)
            mmkv.putInt("filter_position", itemPosition)
        }
        // With nothing saved, position 1, the second filter, starts selected.
        filterAdapter.selectedPosition = mmkv.getInt("filter_position", 1)
        recordBottomPopupLayoutBinding.filterRv.adapter = filterAdapter

        speedRadioButtons = listOf(
            recordBottomPopupLayoutBinding.voiceLevel1Rb,
            recordBottomPopupLayoutBinding.voiceLevel2Rb,
            recordBottomPopupLayoutBinding.voiceLevel3Rb,
            recordBottomPopupLayoutBinding.voiceLevel4Rb,
            recordBottomPopupLayoutBinding.voiceLevel5Rb,
            recordBottomPopupLayoutBinding.voiceLevel6Rb,
            recordBottomPopupLayoutBinding.voiceLevel7Rb,
            recordBottomPopupLayoutBinding.voiceLevel8Rb,
            recordBottomPopupLayoutBinding.voiceLevel9Rb,
        )

        fontRadioButtons = listOf(
            recordBottomPopupLayoutBinding.smallRb,
            recordBottomPopupLayoutBinding.small2Rb,
            recordBottomPopupLayoutBinding.normalRb,
            recordBottomPopupLayoutBinding.normal2Rb,
            recordBottomPopupLayoutBinding.bigRb,
        )

        radioControlGroup = mutableListOf<RadioButton>().apply {
            addAll(speedRadioButtons)
            addAll(fontRadioButtons)
        }

        radioControlGroup.forEach { rb ->
            rb.setOnClickListener(this)
        }

        expandRadioButtonsTouchAreas()

        // 给两个容器设置滑动监听，支持吸附到最近的 RadioButton
        setupSliderTouch()

        // 为 RadioButtons 也设置转发触摸逻辑，支持按住未选中的 RadioButton 直接拖动调整
        attachRadioTouchForwarding()

        // This runs last, because it needs the button lists and touch handlers set up above.
        initializeDefaultSelections(mmkv)
    }

    private fun initializeDefaultSelections(mmkv: MMKV) {
        val initFontSize = mmkv.getInt("font_size", FONT_NORMAL)
        // Maps a saved size to its slider index. An unknown size checks index 2, but initFontSize
        // keeps the unknown value, which is then passed to the listener and to
        // computeSpeedByFontAndLevel.
        val initFontIndex = when (initFontSize) {
            FONT_SMALL -> 0
            FONT_SMALL_2 -> 1
            FONT_NORMAL -> 2
            FONT_NORMAL_2 -> 3
            FONT_BIG -> 4
            else -> 2
        }
        setFontUiState(initFontIndex)

        val initSpeedLevel = mmkv.getInt("voice_speed_level", SPEED_LEVEL_5)
        // The saved level is used directly as a button index. A value outside 0 to 8 leaves no
        // button checked and hides the highlight.
        setVoiceUiState(initSpeedLevel)

        // The speed is worked out again on every build, so "voice_speed" always matches the table
        // for the saved size and level.
        val targetVoiceSpeed = computeSpeedByFontAndLevel(initFontSize, initSpeedLevel)
        mmkv.putInt("voice_speed", targetVoiceSpeed)

        // Font size is reported before speed, the same order setFontRadioClick uses.
        iContentClickListener.onFontSizeClick(initFontSize)
        iContentClickListener.onVoiceSpeedClick(targetVoiceSpeed)

        // 背景同步
        contentView.post {
            updateVoiceSelectBackground()
            updateFontSelectBackground()
        }

        recordBottomPopupLayoutBinding.tvSpeedLevelName.text = getSpeedLevelNameBySpeedLevel(initSpeedLevel)
        recordBottomPopupLayoutBinding.tvFontSizeName.text = getFontSizeNameByFontSize(initFontSize)
    }

    /**
     * Grows the child's hit rectangle by half its width and half its height on every side, which
     * doubles its size, in the parent's coordinates. For example, a 40×40 button at (100,20)
     * becomes (80,0,160,80) and is then clipped to the parent.
     */
    private fun createExpandedDelegate(parent: View, child: View): TouchDelegate {
        val bounds = Rect()
        child.getHitRect(bounds)
        val factorX = bounds.width() / 2
        val factorY = bounds.height() / 2
        bounds.inset(-factorX, -factorY)
        // Rect.intersect leaves bounds unchanged when the two rectangles do not overlap.
        bounds.intersect(Rect(0, 0, parent.width, parent.height))
        return TouchDelegate(bounds, child)
    }

    private fun setupSliderTouch() {
        // Touching anywhere on a container moves its slider, not just touching a button.
        recordBottomPopupLayoutBinding.clSpeedLevel.setOnTouchListener { _, event ->
            handleSpeedTouch(event)
        }
        recordBottomPopupLayoutBinding.clFontLevel.setOnTouchListener { _, event ->
            handleFontTouch(event)
        }
    }

    private fun attachRadioTouchForwarding() {
        speedRadioButtons.forEach { rb ->
            rb.setOnTouchListener { view, motionEvent ->
                val clSpeedLevel = recordBottomPopupLayoutBinding.clSpeedLevel
                // The copy is shifted instead of the event that is delivered. recycle() then
                // returns the copy to MotionEvent's pool.
                val clCopy = MotionEvent.obtain(motionEvent)
                val location = IntArray(2)
                val rbLocation = IntArray(2)
                clSpeedLevel.getLocationOnScreen(location)
                view.getLocationOnScreen(rbLocation)
                // Turns the button's own x into the container's x. For example, with the container
                // at screen x 40 and the button at 220, a touch at x 10 becomes 190.
                clCopy.offsetLocation(
                    (rbLocation[0] - location[0]).toFloat(),
                    (rbLocation[1] - location[1]).toFloat()
                )
                val handled = handleSpeedTouch(clCopy)
                clCopy.recycle()
                // Returning true here means the RadioButton's own onTouchEvent does not run, so
                // its checked state changes only through handleSpeedTouch.
                handled
            }
        }

        fontRadioButtons.forEach { rb ->
            rb.setOnTouchListener { view, motionEvent ->
                val clFontLevel = recordBottomPopupLayoutBinding.clFontLevel
                val clCopy = MotionEvent.obtain(motionEvent)
                val location = IntArray(2)
                val rbLocation = IntArray(2)
                clFontLevel.getLocationOnScreen(location)
                view.getLocationOnScreen(rbLocation)
                clCopy.offsetLocation(
                    (rbLocation[0] - location[0]).toFloat(),
                    (rbLocation[1] - location[1]).toFloat()
                )
                val handled = handleFontTouch(clCopy)
                clCopy.recycle()
                handled
            }
        }
    }

    // 语速：绝对定位 + 到达边界时边界强制吸附（0 或 最大）
    private fun handleSpeedTouch(event: MotionEvent): Boolean {
        val container = recordBottomPopupLayoutBinding.clSpeedLevel
        val w = container.width
        // A width of 0 means the container has not been laid out yet, so the event is not handled
        // and nothing is divided by zero.
        if (w <= 0 || speedRadioButtons.isEmpty()) return false
        val cw = container.width.toFloat()
        // Clamping snaps a drag past either end to the first or last button.
        val x = event.x.coerceIn(0f, cw)

        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                isSpeedDragging = true
            }
            MotionEvent.ACTION_MOVE -> {
                // 拖动中：若当前选中索引不等于命中索引，则立刻切换过去支持直接滑到另外的 RadioButton
                if (isSpeedDragging) {
                    val ratio = x / cw
                    // Rounds the touch position to the nearest of nine evenly spaced stops. For
                    // example, width 900 and x 500 give 0.556 × 8 = 4.44, which rounds to index 4,
                    // SPEED_LEVEL_5.
                    val index = (ratio * (speedRadioButtons.size - 1)).roundToInt()
                        .coerceIn(0, speedRadioButtons.size - 1)
                    // This is -1 when no button is checked, so any hit index counts as a change.
                    val current = speedRadioButtons.indexOfFirst { it.isChecked }
                    if (index != current) {
                        // During a drag, every new stop saves, notifies the listener and redraws
                        // right away, not only when the finger is lifted.
                        setVoiceRadioClick(index)
                    }
                }
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                val ratio = x / cw
                val index = (ratio * (speedRadioButtons.size - 1)).roundToInt()
                    .coerceIn(0, speedRadioButtons.size - 1)
                val targetRb = speedRadioButtons[index]
                if (isSpeedDragging) isSpeedDragging = false
                // performClick goes through onClick to setVoiceRadioClick even when the index has
                // not changed, so lifting the finger always notifies the listener once more.
                targetRb.performClick()
            }
            else -> return false
        }
        return true
    }

    /**
     * Works like handleSpeedTouch with five stops. For example, width 500 and x 300 give 0.6 × 4 =
     * 2.4, which rounds to index 2, FONT_NORMAL.
     */
    private fun handleFontTouch(event: MotionEvent): Boolean {
        val container = recordBottomPopupLayoutBinding.clFontLevel
        val w = container.width
        if (w <= 0 || fontRadioButtons.isEmpty()) return false
        val cw = container.width.toFloat()
        val x = event.x.coerceIn(0f, cw)

        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                isFontDragging = true
            }
            MotionEvent.ACTION_MOVE -> {
                // 拖动中：若当前选中索引不等于命中索引，则立刻切换过去支持直接滑到另外的 RadioButton
                if (isFontDragging) {
                    val ratio = x / cw
                    val index = (ratio * (fontRadioButtons.size - 1)).roundToInt()
                        .coerceIn(0, fontRadioButtons.size - 1)
                    val current = fontRadioButtons.indexOfFirst { it.isChecked }
                    if (index != current) {
                        setFontRadioClick(index)
                    }
                }
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                val ratio = x / cw
                val index = (ratio * (fontRadioButtons.size - 1)).roundToInt()
                    .coerceIn(0, fontRadioButtons.size - 1)
                val targetRb = fontRadioButtons[index]
                if (isFontDragging) isFontDragging = false
                targetRb.performClick()
            }
            else -> return false
        }
        return true
    }

    /**
     * 仅切换选中状态与选择范围背景，不发出任何改动事件，避免递归
     */
    private fun setVoiceUiState(index: Int) {
        // Only the button at index is checked. An index out of range unchecks all of them.
        speedRadioButtons.forEachIndexed { i, rb ->
            rb.isChecked = i == index
        }
        updateVoiceSelectBackground()
    }

    private fun setFontUiState(index: Int) {
        fontRadioButtons.forEachIndexed { i, rb ->
            rb.isChecked = i == index
        }
        updateFontSelectBackground()
    }

    // 组合多个 TouchDelegate 的容器，将触摸事件分发给多个代理
    private class CompositeTouchDelegate(parent: View) : TouchDelegate(Rect(), parent) {
        private val delegates = mutableListOf<TouchDelegate>()
        fun addDelegate(delegate: TouchDelegate) {
            delegates.add(delegate)
        }

        override fun onTouchEvent(event: MotionEvent): Boolean {
            var handled = false
            delegates.forEach { delegate ->
                val result = delegate.onTouchEvent(event)
                if (result) {
                    handled = true
                }
            }
            return handled
        }
    }

    /**
     * Each speed button is matched to the level equal to its list index, and each font button to
     * its index 0 to 4; any other view is ignored.
     */
    override fun onClick(v: View) {
        when(v) {
            // 语速
            recordBottomPopupLayoutBinding.voiceLevel1Rb -> {
                setVoiceRadioClick(SPEED_LEVEL_1)
            }
            recordBottomPopupLayoutBinding.voiceLevel2Rb -> {
                setVoiceRadioClick(SPEED_LEVEL_2)
            }
            recordBottomPopupLayoutBinding.voiceLevel3Rb -> {
                setVoiceRadioClick(SPEED_LEVEL_3)
            }
            recordBottomPopupLayoutBinding.voiceLevel4Rb -> {
                setVoiceRadioClick(SPEED_LEVEL_4)
            }
            recordBottomPopupLayoutBinding.voiceLevel5Rb -> {
                setVoiceRadioClick(SPEED_LEVEL_5)
            }
            recordBottomPopupLayoutBinding.voiceLevel6Rb -> {
                setVoiceRadioClick(SPEED_LEVEL_6)
            }
            recordBottomPopupLayoutBinding.voiceLevel7Rb -> {
                setVoiceRadioClick(SPEED_LEVEL_7)
            }
            recordBottomPopupLayoutBinding.voiceLevel8Rb -> {
                setVoiceRadioClick(SPEED_LEVEL_8)
            }
            recordBottomPopupLayoutBinding.voiceLevel9Rb -> {
                setVoiceRadioClick(SPEED_LEVEL_9)
            }
            // 字号
            recordBottomPopupLayoutBinding.smallRb -> {
                setFontRadioClick(0)
            }
            recordBottomPopupLayoutBinding.small2Rb -> {
                setFontRadioClick(1)
            }
            recordBottomPopupLayoutBinding.normalRb -> {
                setFontRadioClick(2)
            }
            recordBottomPopupLayoutBinding.normal2Rb -> {
                setFontRadioClick(3)
            }
            recordBottomPopupLayoutBinding.bigRb -> {
                setFontRadioClick(4)
            }
        }
    }

    /**
     * The current font size is read from MMKV, so the speed always reflects the last saved size.
     * The order is: save the level and speed, notify the listener, then redraw.
     */
    private fun setVoiceRadioClick(level: Int) {
        val mmkv = MMKV.defaultMMKV()
        val currentFontSize = mmkv.getInt("font_size", FONT_NORMAL)
        val targetVoiceSpeed = computeSpeedByFontAndLevel(currentFontSize, level)

        mmkv.putInt("voice_speed_level", level)
        mmkv.putInt("voice_speed", targetVoiceSpeed)
        iContentClickListener.onVoiceSpeedClick(targetVoiceSpeed)

        setVoiceUiState(level)

        updateVoiceSelectBackground()

        recordBottomPopupLayoutBinding.tvSpeedLevelName.text = getSpeedLevelNameBySpeedLevel(level)
    }

    private fun setFontRadioClick(level: Int) {
        // Index 4, or any index above 3, gives FONT_BIG.
        val fontSize = when(level) {
            0 -> {
                FONT_SMALL
            }
            1 -> {
                FONT_SMALL_2
            }
            2 -> {
                FONT_NORMAL
            }
            3 -> {
                FONT_NORMAL_2
            }
            else -> {
                FONT_BIG
            }
        }
        iContentClickListener.onFontSizeClick(fontSize)
        val mmkv = MMKV.defaultMMKV()
        // The size is saved so that later calls to setVoiceRadioClick compute the speed with it.
        mmkv.putInt("font_size", fontSize)
        // 字号变更后按照矩阵计算语音速度并更新
        val currentSpeedLevel = mmkv.getInt("voice_speed_level", SPEED_LEVEL_5)
        // Changing the font size also changes the voice speed. For example, FONT_BIG at the saved
        // SPEED_LEVEL_5 gives 75, and a second onVoiceSpeedClick follows.
        val targetVoiceSpeed = computeSpeedByFontAndLevel(fontSize, currentSpeedLevel)
        mmkv.putInt("voice_speed", targetVoiceSpeed)
        iContentClickListener.onVoiceSpeedClick(targetVoiceSpeed)

        setFontUiState(level)

        recordBottomPopupLayoutBinding.tvFontSizeName.text = getFontSizeNameByFontSize(fontSize)
    }

    private fun updateVoiceSelectBackground() {
        // The highlight bar is stretched to the checked button by pinning its end to that button's
        // end.
        val voiceSelectBgView = recordBottomPopupLayoutBinding.voiceSelectBg
        val voiceRadioButton = speedRadioButtons.firstOrNull { it.isChecked }
        voiceRadioButton?.let { rb ->
            voiceSelectBgView.post {
                val lp = voiceSelectBgView.layoutParams as ConstraintLayout.LayoutParams
                lp.endToEnd = rb.id
                voiceSelectBgView.layoutParams = lp
            }
        }
        // The bar is hidden when no button is checked or the first one is, so it only shows from
        // the second stop on.
        voiceSelectBgView.visibility = if (voiceRadioButton == null || voiceRadioButton == speedRadioButtons[0]) View.GONE else View.VISIBLE
    }

    private fun updateFontSelectBackground() {
        val fontSelectBgView = recordBottomPopupLayoutBinding.fontSelectBg
        val fontRadioButton = fontRadioButtons.firstOrNull { it.isChecked }
        fontRadioButton?.let { rb ->
            fontSelectBgView.post {
                val lp = fontSelectBgView.layoutParams as ConstraintLayout.LayoutParams
                lp.endToEnd = rb.id
                fontSelectBgView.layoutParams = lp
            }
        }
        fontSelectBgView.visibility = if (fontRadioButton == null || fontRadioButton == fontRadioButtons[0]) View.GONE else View.VISIBLE
    }

    /**
     * true shows the font and speed sliders and hides the filter list; false does the opposite.
     * Either way, the popup is anchored to the bottom of viewParent's window.
     */
    fun controlShow(voiceType: Boolean, viewParent: View) {
        recordBottomPopupLayoutBinding.filterRv.visibility = if (voiceType) View.GONE else View.VISIBLE
        recordBottomPopupLayoutBinding.fontLl.visibility = if (voiceType) View.VISIBLE else View.GONE
        recordBottomPopupLayoutBinding.voiceLl.visibility = if (voiceType) View.VISIBLE else View.GONE
        showAtLocation(viewParent, Gravity.BOTTOM, 0, 0)
    }

    private fun expandRadioButtonsTouchAreas() {}

    companion object {
        // 字号常量
        const val FONT_SMALL = 24
        const val FONT_SMALL_2 = 27
        const val FONT_NORMAL = 30
        const val FONT_NORMAL_2 = 33
        const val FONT_BIG = 36

        // 语速级别常量 1~9
        const val SPEED_LEVEL_1 = 0
        const val SPEED_LEVEL_2 = 1
        const val SPEED_LEVEL_3 = 2
        const val SPEED_LEVEL_4 = 3
        const val SPEED_LEVEL_5 = 4
        const val SPEED_LEVEL_6 = 5
        const val SPEED_LEVEL_7 = 6
        const val SPEED_LEVEL_8 = 7
        const val SPEED_LEVEL_9 = 8


        /**
         * 根据字号与语速级别返回最终的语音速度取值
         */
        fun computeSpeedByFontAndLevel(fontSize: Int, level: Int): Int {
            return when (fontSize) {
                FONT_SMALL -> when (level) {
                    SPEED_LEVEL_1 -> 20
                    SPEED_LEVEL_2 -> 25
                    SPEED_LEVEL_3 -> 30
                    SPEED_LEVEL_4 -> 35
                    SPEED_LEVEL_6 -> 45
                    SPEED_LEVEL_7 -> 50
                    SPEED_LEVEL_8 -> 55
                    SPEED_LEVEL_9 -> 60
                    else -> 40
                }
                FONT_SMALL_2 -> when (level) {
                    SPEED_LEVEL_1 -> 25
                    SPEED_LEVEL_2 -> 30
                    SPEED_LEVEL_3 -> 35
                    SPEED_LEVEL_4 -> 40
                    SPEED_LEVEL_6 -> 50
                    SPEED_LEVEL_7 -> 55
                    SPEED_LEVEL_8 -> 60
                    SPEED_LEVEL_9 -> 65
                    else -> 45
                }
                FONT_NORMAL -> when (level) {
                    SPEED_LEVEL_1 -> 30
                    SPEED_LEVEL_2 -> 35
                    SPEED_LEVEL_3 -> 40
                    SPEED_LEVEL_4 -> 45
                    SPEED_LEVEL_6 -> 55
                    SPEED_LEVEL_7 -> 60
                    SPEED_LEVEL_8 -> 65
                    SPEED_LEVEL_9 -> 70
                    else -> 50
                }
                FONT_NORMAL_2 -> when (level) {
                    SPEED_LEVEL_1 -> 40
                    SPEED_LEVEL_2 -> 45
                    SPEED_LEVEL_3 -> 50
                    SPEED_LEVEL_4 -> 55
                    SPEED_LEVEL_6 -> 65
                    SPEED_LEVEL_7 -> 70
                    SPEED_LEVEL_8 -> 75
                    SPEED_LEVEL_9 -> 80
                    else -> 60
                }
                FONT_BIG -> when (level) {
                    SPEED_LEVEL_1 -> 55
                    SPEED_LEVEL_2 -> 60
                    SPEED_LEVEL_3 -> 65
                    SPEED_LEVEL_4 -> 70
                    SPEED_LEVEL_6 -> 80
                    SPEED_LEVEL_7 -> 85
                    SPEED_LEVEL_8 -> 90
                    SPEED_LEVEL_9 -> 95
                    else -> 75
                }
                else -> when (level) {
                    SPEED_LEVEL_1 -> 30
                    SPEED_LEVEL_2 -> 35
                    SPEED_LEVEL_3 -> 40
                    SPEED_LEVEL_4 -> 45
                    SPEED_LEVEL_6 -> 55
                    SPEED_LEVEL_7 -> 60
                    SPEED_LEVEL_8 -> 65
                    SPEED_LEVEL_9 -> 70
                    else -> 50
                }
            }
        }

        /**
         * 根据字号返回可读的字号名称
         */
        fun getFontSizeNameByFontSize(fontSize: Int): String {
            // 24 and 27 share one name, and 36 has its own. 30, 33 and any unknown size fall to
            // the else name.
            return when (fontSize) {
                FONT_SMALL, FONT_SMALL_2 -> "小号"
                FONT_BIG -> "大号"
                else -> "标准"
            }
        }

        /**
         * 根据语音级别返回可读的语速名称
         */
        fun getSpeedLevelNameBySpeedLevel(level: Int): String {
            // Levels 0 and 1, 2 and 3, and 5 and 6 share names, and 7 has its own. Every other
            // value, including 4 and 8, gets the else name.
            return when (level) {
                SPEED_LEVEL_1, SPEED_LEVEL_2 -> "慢速"
                SPEED_LEVEL_3, SPEED_LEVEL_4 -> "稍慢"
                SPEED_LEVEL_6, SPEED_LEVEL_7 -> "较快"
                SPEED_LEVEL_8 -> "快速"
                else -> "中速"
            }
        }
    }
}
