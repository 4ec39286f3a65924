/*
 * Counts the activities that are between onStart and onStop, and logs when the whole app moves to
 * the foreground or the background, naming the activity that caused it. The other callbacks do
 * nothing.
 */
package com.lorbezo.ai

import android.app.Activity
import android.app.Application
import android.os.Bundle
import com.lorbezo.ai.util.LogUtil

/**
 * 跟踪应用前后台状态：第一个 Activity 启动时进入前台，最后一个停止时进入后台。
 */
class AppLifecycleTracker : Application.ActivityLifecycleCallbacks {

    private var startedCount = 0

    override fun onActivityStarted(activity: Activity) {
        // Post-increment tests the old count. The first start sees 0, logs, and leaves the count
        // at 1. A second activity starting sees 1 and logs nothing.
        if (startedCount++ == 0) {
            LogUtil.d(TAG, "App entered foreground: ${activity.javaClass.simpleName}")
        }
    }

    override fun onActivityStopped(activity: Activity) {
        // Pre-decrement tests the new count, so only the stop that takes the count from 1 to 0
        // logs.
        if (--startedCount == 0) {
            LogUtil.d(TAG, "App entered background: ${activity.javaClass.simpleName}")
        }
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}

    override fun onActivityResumed(activity: Activity) {}

    override fun onActivityPaused(activity: Activity) {}

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

    override fun onActivityDestroyed(activity: Activity) {}

    companion object {
        private const val TAG = "AppLifecycleTracker"
    }
}
