/*
 * Keeps a process-wide list of PreferencesChangeListener objects and calls each one when
 * notifyPreferencesChanged runs. The callbacks run on the caller's thread. The copy-on-write list
 * lets a listener unregister itself during a notification without a concurrent-modification error.
 */
package com.lorbezo.ai.util

import java.util.concurrent.CopyOnWriteArrayList

/**
 * 偏好设置变化事件管理器
 */
object PreferencesEventManager {

    /**
     * 偏好设置变化监听器
     */
    interface PreferencesChangeListener {
        fun onPreferencesChanged()
    }

    // 使用线程安全的列表
    private val listeners = CopyOnWriteArrayList<PreferencesChangeListener>()

    /**
     * 注册监听器
     */
    fun registerListener(listener: PreferencesChangeListener) {
        // Equal listeners are ignored, so a listener is called once per notification however often
        // it registers.
        if (!listeners.contains(listener)) {
            listeners.add(listener)
            LogUtil.d("PreferencesEventManager", "Listener registered. Total listeners: ${listeners.size}")
        } else {
            LogUtil.d("PreferencesEventManager", "Listener already registered. Total listeners: ${listeners.size}")
        }
    }

    /**
     * 注销监听器
     */
    fun unregisterListener(listener: PreferencesChangeListener) {
        val removed = listeners.remove(listener)
        LogUtil.d("PreferencesEventManager", "Listener unregistered: $removed. Total listeners: ${listeners.size}")
    }

    /**
     * 通知偏好设置已变化
     */
    fun notifyPreferencesChanged() {
        LogUtil.d("PreferencesEventManager", "Notifying ${listeners.size} listeners about preferences change")

        // Iteration uses a snapshot of the list. A listener that throws is logged and skipped, and
        // the remaining listeners are still called.
        listeners.forEach { listener ->
            try {
                LogUtil.d("PreferencesEventManager", "Calling onPreferencesChanged for listener: ${listener.javaClass.simpleName}")
                listener.onPreferencesChanged()
            } catch (e: Exception) {
                LogUtil.e("PreferencesEventManager", "Error notifying listener: ${e.message}")
            }
        }
    }

    /**
     * 清除所有监听器（谨慎使用）
     */
    fun clearAllListeners() {
        listeners.clear()
    }
}
