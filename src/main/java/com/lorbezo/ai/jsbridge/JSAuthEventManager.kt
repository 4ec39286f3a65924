/*
 * Runs one login round at a time and reports its single outcome to every waiter. A caller queues
 * JSBridgeCallback objects, then claims the round with tryBeginLoginFlow. Either
 * notifyLoginSuccess or notifyLoginAborted resolves the round, but only the first of them acts. It
 * clears the in-progress flag, notifies the queued callbacks and empties the queue. Three pieces
 * of shared state keep the round in step: loginInProgress, loginResolved and the callback list.
 */
package com.lorbezo.ai.jsbridge

import android.content.Context
import android.util.Log
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONObject

/**
 * 登录事件管理器。
 * 负责登录流程的调度（请求 / 成功 / 取消 / 登出），并触发对应的 login / logout 事件。
 */
object JSAuthEventManager {

    private const val TAG_AUTH = "JSAuthEventManager"

    /** 登录流程中等待结果的回调队列 */
    private val pendingLoginCallbacks = CopyOnWriteArrayList<JSBridgeCallback>()

    /** 标记当前是否正在走登录流程 */
    private val loginInProgress = AtomicBoolean(false)

    /** 标记当前一轮登录结果是否已经通知过，防止重复回调 */
    private val loginResolved = AtomicBoolean(false)

    /**
     * 添加待回调项，用于保存请求登录的 JSBridgeCallback。
     */
    fun addPendingLoginCallback(cb: JSBridgeCallback) {
        pendingLoginCallbacks.add(cb)
    }

    /**
     * 尝试启动登录流程，若已经有流程在进行则返回 false，避免重复跳转。
     */
    fun tryBeginLoginFlow(): Boolean {
        // Returns false while a round is open, so a second caller doesn't start another flow.
        if (loginInProgress.get()) return false
        // Resetting this before claiming the round lets the new round be resolved once more.
        loginResolved.set(false)
        // Only one of two racing callers wins the compare-and-set and gets true.
        return loginInProgress.compareAndSet(false, true)
    }

    /**
     * 登录成功回调。
     * 会触发 login 事件，并以用户快照回调所有等待的回调。
     */
    fun notifyLoginSuccess(context: Context) {
        // The first resolution of a round wins. A cancel that arrives after a success, or a second
        // success, is logged and dropped.
        if (!loginResolved.compareAndSet(false, true)) {
            Log.d(TAG_AUTH, "notifyLoginSuccess ignored: already resolved")
            return
        }
        // Reopens the gate so the next tryBeginLoginFlow can return true.
        loginInProgress.set(false)

        // 获取用户快照
        val userSnapshot = ZZJSBridgeUtils.getLocalUserSnapshot(context)
        
        // 1. 触发 login 事件（通过 ZZJSBridge.emitEvent）
        ZZJSBridge.getInstance().emitEvent("login", userSnapshot)
        
        // 2. 回调所有等待的 pending callbacks
        pendingLoginCallbacks.forEach { cb ->
            try {
                // Every waiter receives the same snapshot object that the login event carries.
                cb.onSuccess(userSnapshot)
            } catch (e: Exception) {
                // A throwing callback is logged and skipped, so the others are still notified.
                Log.e(TAG_AUTH, "onSuccess callback error", e)
            }
        }
        pendingLoginCallbacks.clear()
    }

    /**
     * 用户主动取消登录时调用，触发 onError。
     */
    fun notifyLoginCancel() {
        notifyLoginAborted("用户取消登录")
    }

    /**
     * 登录流程中止时调用，向所有等待的回调返回 user_cancelled 错误。
     */
    fun notifyLoginAborted(reason: String) {
        if (!loginResolved.compareAndSet(false, true)) {
            Log.d(TAG_AUTH, "notifyLoginAborted ignored: already resolved")
            return
        }
        loginInProgress.set(false)

        // 回调错误
        pendingLoginCallbacks.forEach { cb ->
            try {
                // Waiters always get the fixed code user_cancelled; the reason only reaches the
                // log.
                cb.onError("user_cancelled")
            } catch (e: Exception) {
                Log.e(TAG_AUTH, "onError callback error", e)
            }
        }
        pendingLoginCallbacks.clear()
        Log.d(TAG_AUTH, "login aborted: $reason")
    }

    /**
     * 触发 logout 事件。
     */
    fun notifyLogout() {
        // 触发 logout 事件（通过 ZZJSBridge.emitEvent）
        ZZJSBridge.getInstance().emitEvent("logout", JSONObject())
    }
}
