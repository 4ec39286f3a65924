/*
 * Shows a horizontal, snapping carousel of style covers inside a ConstraintLayout and reports
 * which cover is selected. setTemplates builds a TemplateAdapter, starts loading each cover's PAG
 * file on a background pool into a cache keyed by styleId, and selects the item with the requested
 * styleId. A selection changes either on a tap (the adapter's click lambda) or when a scroll
 * settles (updateCurrentPosition). Both paths update currentPosition, ask the adapter for
 * payload-only rebinds of the old and new items, and fire onTemplateSelectedListener. View holders
 * play the selected item's animation, keep the others paused on frame zero, and show a static
 * image for styleId 0. setTemplates must run before any scroll or scrollToPosition call, because
 * those read the lateinit adapter without a check.
 */
package com.lorbezo.ai.ui.record

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.PagerSnapHelper
import androidx.recyclerview.widget.RecyclerView
import com.lorbezo.ai.R
import com.lorbezo.ai.util.pag.style.PagGroup
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import kotlin.math.abs
import org.libpag.PAGFile
import org.libpag.PAGView

/**
 * 主题封面选择器，自定义ViewPager带中心效果
 */
class StyleViewPager @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : ConstraintLayout(context, attrs, defStyleAttr) {

    private lateinit var recyclerView: RecyclerView

    /**
     * Index into adapter.templates of the selected item. scrollToPosition sets it as soon as a
     * scroll starts, not when the scroll finishes.
     */
    private var currentPosition = 0
    /**
     * Fired on every tap, including a tap on the item that is already selected.
     */
    private var onTemplateClickListener: ((PagGroup, Int) -> Unit)? = null
    /**
     * Fired only when the selected index changes, and once on each non-empty setTemplates call.
     */
    private var onTemplateSelectedListener: ((PagGroup, Int) -> Unit)? = null

    private lateinit var adapter: TemplateAdapter

    /**
     * 水平方向的LayoutManager
     */
    private class CenterLayoutManager(context: Context) :
        LinearLayoutManager(context, RecyclerView.HORIZONTAL, false) {
        override fun onLayoutChildren(recycler: RecyclerView.Recycler, state: RecyclerView.State) {
            super.onLayoutChildren(recycler, state)
        }

        override fun canScrollHorizontally(): Boolean = true
    }

    init {
        recyclerView = RecyclerView(context)
        recyclerView.run {
            layoutManager = CenterLayoutManager(context)
            clipToPadding = false
            // Padding is sized for a 154dp item with 12dp spacing. At density 3 on a 1080px-wide
            // screen: sizePx = 462, spacePx = 36, and padding = (1080 - 462) / 2 - 36 = 273px on
            // each side. This padding lets the first and last items scroll toward the middle, and
            // clipToPadding = false lets their neighbours draw inside it.
            val sizePx = (154 * resources.displayMetrics.density).toInt()
            val spacePx = (12 * resources.displayMetrics.density).toInt()
            val padding = (resources.displayMetrics.widthPixels - sizePx) / 2 - spacePx
            setPadding(padding, 0, padding, 0)
            // Keeps up to 8 off-screen item views that can be reused without a full rebind.
            setItemViewCacheSize(8) // 缓存8个 item
            // With no item animator, the payload notifications from updateSelectedPosition apply
            // at once instead of cross-fading.
            itemAnimator = null
            setHasFixedSize(true)
            (recyclerView.layoutManager as? LinearLayoutManager)?.apply {
                setItemPrefetchEnabled(true) // 启用预取
            }
        }

        // Snaps each fling or drag to a single item. When the snap settles, the scroll state
        // becomes idle, which drives updateCurrentPosition.
        PagerSnapHelper().attachToRecyclerView(recyclerView)
        addView(recyclerView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        setupView()
    }

    /**
     * 监听滚动停止
     */
    private fun setupView() {
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                // Waiting for the idle state means the selected callback does not fire repeatedly
                // during a drag or while the snap is still settling.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    // 滚动停止后更新当前位置并触发回调
                    updateCurrentPosition()
                }
            }
        })
    }

    /**
     * 更新当前位置并触发回调
     */
    private fun updateCurrentPosition() {
        val layoutManager = recyclerView.layoutManager as? CenterLayoutManager ?: return
        
        // 找到最接近中心的Item
        val centerX = recyclerView.width / 2
        var closestPosition = 0
        var minDistance = Int.MAX_VALUE
        
        // Only attached children are compared. Example: width 1080 gives centerX 540; child
        // centers 300, 530 and 760 give distances 240, 10 and 220, so the second child wins. The
        // strict < means that on a tie the earlier child is kept.
        for (i in 0 until layoutManager.childCount) {
            val child = layoutManager.getChildAt(i) ?: continue
            val childCenterX = (child.left + child.right) / 2
            val distance = abs(childCenterX - centerX)
            
            if (distance < minDistance) {
                minDistance = distance
                closestPosition = layoutManager.getPosition(child)
            }
        }
        
        // 如果当前位置发生变化，更新并触发回调
        if (closestPosition != currentPosition && closestPosition < adapter.templates.size) {
            // scrollToPosition has already stored its target, so a programmatic scroll that
            // settles on that target reports no second selection.
            currentPosition = closestPosition
            adapter.updateSelectedPosition(currentPosition)
            onTemplateSelectedListener?.invoke(adapter.templates[currentPosition], currentPosition)
        }
    }

    /**
     * 设置模板数据
     */
    fun setTemplates(templates: List<PagGroup>, selectedStyleId: Int = templates.firstOrNull()?.styleId ?: 0) {
        // The click callback is always forwarded. Selection, the selected callback and the scroll
        // happen only when the tapped position differs. When the scroll settles,
        // updateCurrentPosition finds the same index and stays silent.
        adapter = TemplateAdapter(templates) { withPagGroup, position ->
            onTemplateClickListener?.invoke(withPagGroup, position)
            if (position != currentPosition) {
                currentPosition = position
                adapter.updateSelectedPosition(currentPosition)
                onTemplateSelectedListener?.invoke(withPagGroup, position) // 触发选中回调
                scrollToPosition(position)
            }
        }
        recyclerView.adapter = adapter
        // Each call creates a new adapter, so it also gets a new composition cache and executor.
        // Items bound before the preload finishes load their own cover in bind.
        adapter.preloadAll(context)
        if (templates.isNotEmpty()) {
            // If the id is not found, the selection falls back to index 0. A new adapter already
            // starts at position 0, so updateSelectedPosition(0) returns early, but the first bind
            // still reads selectedPosition directly.
            val index = templates.indexOfFirst { it.styleId == selectedStyleId }
            currentPosition = if (index >= 0) index else 0
            adapter.updateSelectedPosition(currentPosition)
            onTemplateSelectedListener?.invoke(templates[currentPosition], currentPosition)
            // Posting defers the scroll until the RecyclerView has laid out the new adapter's
            // items.
            recyclerView.post {
                // 滚动到中心效果
                scrollToPosition(currentPosition)
            }
        }
    }

    /**
     * 滚动到指定位置，中心效果
     */
    fun scrollToPosition(position: Int) {
        // Positions out of range, including any position in an empty list, are ignored silently.
        if (position < 0 || position >= adapter.templates.size) return
        recyclerView.smoothScrollToPosition(position)
        currentPosition = position
    }

    /**
     * 设置当前选中样式 ID
     */
    fun setStyleId(styleId: Int) {
        // Calls made before setTemplates are ignored.
        if (!::adapter.isInitialized) return
        val targetIndex = adapter.templates.indexOfFirst { it.styleId == styleId }
        if (targetIndex >= 0) {
            currentPosition = targetIndex
        } else {
            currentPosition = 0
        }
        // Unlike setTemplates and the tap path, this never invokes onTemplateSelectedListener. The
        // posted scroll stores the target first, so the idle check afterwards sees no change
        // either.
        adapter.updateSelectedPosition(currentPosition)
        recyclerView.post { scrollToPosition(currentPosition) }
    }

    /**
     * 设置可见性
     */
    override fun setVisibility(visibility: Int) {
        // Interaction follows visibility: only VISIBLE leaves the view clickable, focusable and
        // enabled.
        super.setVisibility(visibility)
        val visible = visibility == View.VISIBLE
        isClickable = visible
        isFocusable = visible
        isEnabled = visible
        // The isInitialized guard keeps the lateinit field from being read before init assigns it.
        if (::recyclerView.isInitialized) recyclerView.isEnabled = visible
    }

    /**
     * 事件分发
     */
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        // While not VISIBLE, touches are neither consumed nor passed to the carousel.
        return if (visibility != View.VISIBLE) false else super.dispatchTouchEvent(ev)
    }

    /**
     * 获取当前样式
     */
    fun getCurrentPagGroup(): PagGroup? {
        // Returns null before setTemplates, or when currentPosition is outside the list, for
        // example when the list is empty.
        if (!::adapter.isInitialized) return null
        val templates = adapter.templates
        return if (currentPosition in templates.indices) templates[currentPosition] else null
    }

    /**
     * 获取当前样式ID
     */
    fun getCurrentStyleId(): Int = getCurrentPagGroup()?.styleId ?: 0

    /**
     * 设置点击监听
     */
    fun setOnTemplateClickListener(listener: (PagGroup, Int) -> Unit) {
        this.onTemplateClickListener = listener
    }

    /**
     * 设置选中回调（当用户滑动到某个 item 时触发）
     */
    fun setOnTemplateSelectedListener(listener: (PagGroup, Int) -> Unit) {
        this.onTemplateSelectedListener = listener
    }

    /**
     * Binds PagGroup items to views with a cover image or PAG animation and a title. It tracks one
     * selected position and shares a styleId-keyed composition cache, filled by a two-thread pool,
     * with its view holders.
     */
    private class TemplateAdapter(
        val templates: List<PagGroup>,
        private val onItemClick: (PagGroup, Int) -> Unit
    ) : RecyclerView.Adapter<TemplateAdapter.TemplateViewHolder>() {
        private var selectedPosition = 0
        /**
         * A rebind carrying this payload only toggles the selection visuals and leaves the rest of
         * the bind untouched.
         */
        private val PAYLOAD_SELECTION = "selection"
        /**
         * A concurrent map, because pool threads write entries while bind reads them on the main
         * thread.
         */
        private val compositionCache: MutableMap<Int, PAGFile> = ConcurrentHashMap()
        /**
         * The pool has two fixed threads. Letting core threads time out after 30 seconds means an
         * idle pool holds no threads.
         */
        private val preloadExecutor = (Executors.newFixedThreadPool(2) as ThreadPoolExecutor).apply { // 并发2个线程
            setKeepAliveTime(30, TimeUnit.SECONDS)
            allowCoreThreadTimeOut(true) // 空闲线程自动退出
        }

        init {
            // Item ids come from styleId, so styleIds must be unique across the templates.
            setHasStableIds(true) // 启用稳定 ID
        }

        /**
         * 更新选择状态
         */
        fun updateSelectedPosition(position: Int) {
            // A move from 2 to 5 notifies items 2 and 5 with the selection payload. Passing the
            // current position does nothing.
            val oldPosition = selectedPosition
            if (oldPosition == position) return
            selectedPosition = position
            notifyItemChanged(oldPosition, PAYLOAD_SELECTION)
            notifyItemChanged(selectedPosition, PAYLOAD_SELECTION)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TemplateViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_style, parent, false)
            val lp = RecyclerView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            // 12dp halved gives 6dp on each side, so neighbouring items sit 12dp apart, matching
            // spacePx in the padding calculation.
            lp.setMargins((12 * parent.context.resources.displayMetrics.density).toInt() / 2, 0, (12 * parent.context.resources.displayMetrics.density).toInt() / 2, 0)
            view.layoutParams = lp
            return TemplateViewHolder(view)
        }

        override fun onBindViewHolder(holder: TemplateViewHolder, position: Int, payloads: MutableList<Any>) {
            // Payload rebinds go to updateSelection. Anything else falls through super to the
            // two-argument onBindViewHolder, which runs a full bind.
            if (payloads.isNotEmpty() && payloads.contains(PAYLOAD_SELECTION)) {
                holder.updateSelection(position == selectedPosition)
                return
            }
            super.onBindViewHolder(holder, position, payloads)
        }

        override fun onBindViewHolder(holder: TemplateViewHolder, position: Int) {
            holder.bind(templates[position], position, position == selectedPosition)
        }

        override fun getItemId(position: Int): Long {
            return templates[position].styleId.toLong() // 稳定 ID
        }

        override fun getItemCount(): Int = templates.size

        /**
         * Each time an item is reattached, its animation is reset to frame zero.
         */
        override fun onViewAttachedToWindow(holder: TemplateViewHolder) {
            super.onViewAttachedToWindow(holder)
            // 每次附加到窗口时确保首帧就绪
            holder.ensureFirstFrameReady()
        }

        /**
         * 预加载所有 PAG composition
         */
        fun preloadAll(context: Context) {
            // A single task loads the templates one after another on one pool thread. It skips
            // styleId 0 (a static image) and already cached ids, and reads
            // assets/cover/<pagName>.pag. Any exception leaves the entry absent, so bind can try
            // the load again.
            preloadExecutor.execute {
                templates.forEach { pagGroup ->
                    if (pagGroup.styleId != 0 && compositionCache[pagGroup.styleId] == null) {
                        val fileName = pagGroup.cover.pagName
                        if (fileName.isNotEmpty()) {
                            try {
                                compositionCache[pagGroup.styleId] = PAGFile.Load(context.assets, "cover/$fileName.pag")
                            } catch (_: Exception) {
                                // 忽略加载错误
                            }
                        }
                    }
                }
            }
        }

        /**
         * ViewHolder
         */
        inner class TemplateViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            private val imageView: ImageView = itemView.findViewById(R.id.iv_template)
            private val pagView: PAGView = itemView.findViewById(R.id.pag_view)
            private val titleView: TextView = itemView.findViewById(R.id.tv_template_title)
            private val containerView: View = itemView.findViewById(R.id.template_container)
            /**
             * The last group fully bound here. It is used to detect a change of style and to
             * discard background loads that finish for a style no longer shown.
             */
            private var currentPagGroup: PagGroup? = null
            /**
             * Set true on selection even when no composition is ready yet, so a load that finishes
             * later can start playback.
             */
            private var isCurrentlyPlaying: Boolean = false

            fun bind(pagGroup: PagGroup, position: Int, isSelected: Boolean) {
                titleView.text = pagGroup.title
                // True on the first bind (null) or when this holder is rebound to a different
                // style.
                val needReset = currentPagGroup?.styleId != pagGroup.styleId
                when (pagGroup.styleId) {
                    0 -> {
                        imageView.visibility = View.VISIBLE
                        pagView.visibility = View.GONE
                        if (needReset) {
                            imageView.setImageResource(R.mipmap.preview_style_0)
                        }
                    }
                    else -> {
                        // Int.MAX_VALUE repeats keep the cover looping for as long as it plays.
                        pagView.setRepeatCount(Int.MAX_VALUE)
                        val cached = compositionCache[pagGroup.styleId]
                        // A cached composition is applied even when the style is unchanged, which
                        // picks up a preload that finished after an earlier bind.
                        if (cached != null && pagView.composition != cached) {
                            pagView.composition = cached
                            pagView.progress = 0.0
                            pagView.flush()
                        }
                        if (needReset) {
                            val fileName = pagGroup.cover.pagName
                            if (fileName.isNotEmpty()) {
                                val styleId = pagGroup.styleId
                                val cache = compositionCache[styleId]
                                if (cache == null) {
                                    // Loads off the main thread, then posts back to pagView. The
                                    // posted block applies the result only if this holder still
                                    // shows the same styleId, and starts playback only if the
                                    // holder is still marked as playing.
                                    preloadExecutor.execute {
                                        try {
                                            val comp = PAGFile.Load(itemView.context.assets, "cover/$fileName.pag")
                                            compositionCache[styleId] = comp
                                            pagView.post {
                                                val current = currentPagGroup ?: return@post
                                                if (current.styleId == styleId) {
                                                    if (pagView.composition != comp) {
                                                        pagView.composition = comp
                                                    }
                                                    pagView.progress = 0.0
                                                    pagView.flush()
                                                    pagView.visibility = View.VISIBLE
                                                    if (isCurrentlyPlaying) pagView.play()
                                                }
                                            }
                                        } catch (_: Exception) { }
                                    }
                                } else if (pagView.composition != cache) {
                                    pagView.composition = cache
                                    pagView.progress = 0.0
                                    pagView.flush()
                                }
                            }
                        }
                        imageView.visibility = View.GONE
                        // INVISIBLE keeps the item's layout size while the composition is missing,
                        // instead of collapsing it.
                        pagView.visibility = if (pagView.composition != null) View.VISIBLE else View.INVISIBLE
                        if (isSelected) {
                            // 只有资源已就绪时才播放，不展示占位
                            if (pagView.composition != null) {
                                pagView.visibility = View.VISIBLE
                                pagView.progress = 0.0
                                pagView.flush()
                                pagView.play()
                            } else {
                                pagView.visibility = View.INVISIBLE
                            }
                            isCurrentlyPlaying = true
                        } else {
                            // 未选中状态：暂停并回到首帧
                            if (isCurrentlyPlaying) {
                                pagView.progress = 0.0
                                pagView.flush()
                                pagView.pause()
                                isCurrentlyPlaying = false
                            }
                            imageView.visibility = View.GONE
                            pagView.visibility = if (pagView.composition != null) View.VISIBLE else View.INVISIBLE
                            if (pagView.visibility == View.VISIBLE) ensureFirstFrameReady()
                        }
                    }
                }
                currentPagGroup = pagGroup
                updateTitleVisibility(isSelected)
                // The lambda captures this bind's group and position. Payload-only rebinds do not
                // replace it.
                containerView.setOnClickListener { onItemClick(pagGroup, position) }
                containerView.isSelected = isSelected
                containerView.scaleX = 1f
                containerView.scaleY = 1f
                containerView.alpha = 1f
            }

            fun updateSelection(isSelected: Boolean) {
                // Before any full bind there is no group, so only the container and title state
                // change.
                currentPagGroup ?: run {
                    containerView.isSelected = isSelected
                    updateTitleVisibility(isSelected)
                    return
                }
                // styleId 0 items show a static image, so they have no playback to start or stop.
                if (currentPagGroup?.styleId != 0) {
                    if (isSelected) {
                        if (pagView.composition != null) {
                            pagView.visibility = View.VISIBLE
                            pagView.progress = 0.0
                            pagView.flush()
                            pagView.play()
                        } else {
                            pagView.visibility = View.INVISIBLE
                        }
                        isCurrentlyPlaying = true
                    } else {
                        if (isCurrentlyPlaying) {
                            pagView.progress = 0.0
                            pagView.flush()
                            pagView.pause()
                            isCurrentlyPlaying = false
                        }
                        imageView.visibility = View.GONE
                        pagView.visibility = if (pagView.composition != null) View.VISIBLE else View.INVISIBLE
                    }
                }
                containerView.isSelected = isSelected
                updateTitleVisibility(isSelected)
            }

            private fun updateTitleVisibility(isSelected: Boolean) {
                val visibility = if (isSelected) View.VISIBLE else View.INVISIBLE
                // The fade runs only when the title is not already in the target state. Cancelling
                // first stops the end action of an earlier fade-out, which would otherwise hide a
                // title that is now fading in.
                if (titleView.visibility != visibility || titleView.alpha != (if (isSelected) 1f else 0f)) {
                    titleView.animate().cancel()
                    titleView.animate()
                        .alpha(if (isSelected) 1f else 0f)
                        .setDuration(200)
                        .withStartAction { if (isSelected) titleView.visibility = View.VISIBLE }
                        .withEndAction { if (!isSelected) titleView.visibility = View.INVISIBLE }
                        .start()
                }
            }

            /**
             * Does nothing for an unbound holder, for styleId 0, or when no composition is loaded
             * yet. Otherwise it redraws frame zero without starting playback.
             */
            fun ensureFirstFrameReady() {
                val pg = currentPagGroup ?: return
                if (pg.styleId == 0) return
                if (pagView.composition == null) return
                pagView.progress = 0.0
                pagView.flush()
            }
        }
    }
}
