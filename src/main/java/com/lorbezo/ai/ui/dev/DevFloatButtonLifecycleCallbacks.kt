/*
 * Adds a draggable "DEV" TextView to the decor view of each started activity and opens DevActivity
 * when it is tapped. As ActivityLifecycleCallbacks, the start callback attaches at most one button
 * per activity and records it in a WeakHashMap. The destroy callback removes that entry and
 * detaches the view from its parent. Dragging moves the button by rewriting its FrameLayout
 * margins. A gesture counts as a tap only if movement never exceeded the touch slop.
 */
package com.lorbezo.ai.ui.dev

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.core.view.ViewCompat
import com.lorbezo.ai.R
import com.lorbezo.ai.util.DensityUtil
import java.util.WeakHashMap
import kotlin.math.abs

/**
 * 在所有 Activity onStart 时把一个可拖动的 "DEV" 文本按钮贴到根视图左上角，
 * 点击即跳到 [DevActivity]。按钮背景为 R.drawable.bg_dev_float。
 */
class DevFloatButtonLifecycleCallbacks : Application.ActivityLifecycleCallbacks {

    /**
     * Maps each activity to its button. attachIfNeeded checks this map so that repeated onStart
     * calls, such as returning from the background, do not add a second button.
     */
    private val attachedViews = WeakHashMap<Activity, View>()

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}

    override fun onActivityStarted(activity: Activity) {
        attachIfNeeded(activity)
    }

    override fun onActivityResumed(activity: Activity) {}
    override fun onActivityPaused(activity: Activity) {}
    override fun onActivityStopped(activity: Activity) {}
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

    override fun onActivityDestroyed(activity: Activity) {
        detach(activity)
    }

    private fun attachIfNeeded(activity: Activity) {
        // Finishing activities are about to be destroyed, so no button is added.
        if (activity.isFinishing) return
        if (attachedViews.containsKey(activity)) return
        // Bails out if there is no window or the decor view is not a ViewGroup.
        val decor = activity.window?.decorView as? ViewGroup ?: return
        val button = TextView(activity).apply {
            id = ViewCompat.generateViewId()
            text = "DEV"
            setTextColor(0xFFFFFFFF.toInt())
            textSize = DEFAULT_TEXT_SIZE_SP
            background = activity.getDrawable(R.drawable.bg_dev_float)
            isClickable = true
            isFocusable = true
        }
        val context: Context = activity
        // Default margins are converted from dp to pixels: 12 dp from the left and 80 dp from the
        // top.
        val defaultLeftMargin = DensityUtil.getInstance().dp2px(context, DEFAULT_LEFT_MARGIN_DP).toInt()
        val defaultTopMargin = DensityUtil.getInstance().dp2px(context, DEFAULT_TOP_MARGIN_DP).toInt()
        val params = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT,
            FrameLayout.LayoutParams.WRAP_CONTENT,
        ).apply {
            // Top/start gravity makes the margins offsets from the top-left corner, so dragging
            // only needs to adjust margins.
            gravity = Gravity.TOP or Gravity.START
            leftMargin = defaultLeftMargin
            topMargin = defaultTopMargin
        }
        val touchSlop = ViewConfiguration.get(context).scaledTouchSlop
        // These locals are captured by the listener and keep state across the events of one
        // gesture for this button.
        var downRawX = 0f
        var downRawY = 0f
        var downLeftMargin = 0
        var downTopMargin = 0
        var isDragging = false
        button.setOnTouchListener { v, event ->
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    // Raw screen coordinates are used because view-relative coordinates would
                    // shift as the button itself moves. Returning true keeps the MOVE and UP
                    // events coming.
                    downRawX = event.rawX
                    downRawY = event.rawY
                    val lp = v.layoutParams as FrameLayout.LayoutParams
                    downLeftMargin = lp.leftMargin
                    downTopMargin = lp.topMargin
                    isDragging = false
                    true
                }
                MotionEvent.ACTION_MOVE -> {
                    // Example with a slop of 24 px: down at rawX 100 and a move to 130 gives dx
                    // 30, which exceeds 24, so dragging starts. leftMargin becomes the down margin
                    // plus 30. The button follows the finger even inside the slop; only the tap
                    // decision uses the slop.
                    val dx = (event.rawX - downRawX).toInt()
                    val dy = (event.rawY - downRawY).toInt()
                    if (!isDragging && (abs(dx) > touchSlop || abs(dy) > touchSlop)) {
                        isDragging = true
                    }
                    val lp = v.layoutParams as FrameLayout.LayoutParams
                    lp.leftMargin = downLeftMargin + dx
                    lp.topMargin = downTopMargin + dy
                    // Reassigning layoutParams triggers a relayout at the new position.
                    v.layoutParams = lp
                    true
                }
                MotionEvent.ACTION_UP -> {
                    // A tap calls performClick, which fires the click listener. CANCEL falls to
                    // the else branch, so it never clicks.
                    if (!isDragging) {
                        v.performClick()
                    }
                    true
                }
                else -> false
            }
        }
        button.setOnClickListener {
            activity.startActivity(Intent(activity, DevActivity::class.java))
        }
        decor.addView(button, params)
        attachedViews[activity] = button
    }

    private fun detach(activity: Activity) {
        // Does nothing when no button was attached for this activity.
        val button = attachedViews.remove(activity) ?: return
        (button.parent as? ViewGroup)?.removeView(button)
    }

    private fun getStatusBarHeight(activity: Activity): Int {
        val resId = activity.resources.getIdentifier("status_bar_height", "dimen", "android")
        return if (resId > 0) activity.resources.getDimensionPixelSize(resId) else 0
    }

    private companion object {
        const val DEFAULT_LEFT_MARGIN_DP = 12f
        const val DEFAULT_TOP_MARGIN_DP = 80f
        const val DEFAULT_TEXT_SIZE_SP = 12f
    }
}
