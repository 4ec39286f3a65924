package com.lorbezo.ai.util

import android.view.View
import java.util.concurrent.ConcurrentHashMap

/**
 * 点击防抖工具类
 *
 * 功能：
 * 1. 防止快速重复点击
 * 2. 支持自定义防抖时间
 * 3. 线程安全（使用并发Map）
 * 4. 可单独处理每个View的点击事件
 */
object ClickUtils {

    /** 记录每个View的最后点击时间 */
    private val lastClickTimeMap = ConcurrentHashMap<Int, Long>()

    /** 默认防抖间隔：1000ms */
    private const val DEFAULT_CLICK_INTERVAL = 1000L

    /**
     * 设置点击防抖监听器
     *
     * @param view 需要设置监听的View
     * @param clickInterval 防抖时间间隔（毫秒）
     * @param onSingleClick 单击事件回调
     *
     * 使用示例：
     * ClickUtils.setOnSingleClickListener(binding.fabBtn) {
     *     // 处理点击事件
     * }
     *
     * // 自定义防抖间隔
     * ClickUtils.setOnSingleClickListener(binding.fabBtn, clickInterval = 2000, onSingleClick = {
     *     // 处理点击事件
     * })
     */
    fun setOnSingleClickListener(
        view: View,
        clickInterval: Long = DEFAULT_CLICK_INTERVAL,
        onSingleClick: (View) -> Unit
    ) {
        view.setOnClickListener { v ->
            if (isFastClick(v, clickInterval)) {
                // Rejected clicks are dropped, not queued for later.
                return@setOnClickListener
            }
            onSingleClick(v)
        }
    }

    /**
     * 判断是否为快速连续点击
     *
     * @param view 当前View实例
     * @param clickInterval 防抖时间间隔（毫秒）
     * @return true 表示在防抖间隔内重复点击，false 表示非快速点击
     */
    private fun isFastClick(view: View, clickInterval: Long): Boolean {
        // Records are keyed by hashCode, one per view instance. Entries stay until
        // clearClickRecord or clearAllClickRecords removes them.
        val viewId = view.hashCode()
        val currentTime = System.currentTimeMillis()
        // With no record the last time is 0, so a view's first click always passes.
        val lastClickTime = lastClickTimeMap[viewId] ?: 0

        // A rejected click does not refresh the timestamp, so the window counts from the last
        // accepted click. With 1000 ms, clicks at 0, 600 and 1100 pass at 0 and 1100.
        return if (currentTime - lastClickTime < clickInterval) {
            // 距离上次点击时间小于防抖间隔，判定为快速点击
            true
        } else {
            // 更新最后点击时间
            lastClickTimeMap[viewId] = currentTime
            false
        }
    }

    /**
     * 清除指定View的点击记录
     *
     * @param view 需要清除记录的View
     */
    fun clearClickRecord(view: View) {
        lastClickTimeMap.remove(view.hashCode())
    }

    /**
     * 清除所有View的点击记录
     */
    fun clearAllClickRecords() {
        lastClickTimeMap.clear()
    }
}
