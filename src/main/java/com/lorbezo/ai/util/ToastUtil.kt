/*
 * Shows short messages, either as a plain system toast or as a rounded white-text bubble.
 * showCustom first removes the bubble or toast left by the previous call, using weak references
 * kept in the companion object. For a non-Activity context it shows a system Toast whose view is
 * the styled TextView. For an Activity it adds the TextView to the window content and posts its
 * removal on the main looper after durationMs. The shared references are read and written without
 * locking.
 */
package com.lorbezo.ai.util

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import android.widget.Toast
import com.lorbezo.ai.R
import java.lang.ref.WeakReference

/**
 * Toast 工具类
 *
 */

class ToastUtil(context: Context) : Toast(context) {

    /**
     * These references are shared by every showCustom call, so each call replaces whatever the
     * previous one showed.
     */
    companion object {

        /** 上一次 Activity 内嵌浮层的引用，重复调用时用于清除残留的浮层 */
        private var overlayRef: WeakReference<View>? = null
        private var toastRef: WeakReference<Toast>? = null

        /**
         * 系统原生短 Toast
         */
        fun showShortMessage(context: Context, message: String?, messageInt: Int? = 0) {
            // When message is null, messageInt is read as a string resource id and must then be
            // non-null.
            val text = message ?: context.getString(messageInt!!)
            makeText(context, text, LENGTH_SHORT).show()
        }

        /**
         * 自定义 Toast，圆角背景、12dp/7dp 内边距、默认距屏幕底部 64dp、白字
         * 传入 [android.app.Activity] 时在界面 content 上内嵌显示；其余 context 走系统 [android.widget.Toast].
         *
         * @param context 上下文（[android.app.Activity] 或 [android.app.Application]）
         * @param text 提示文字
         * @param durationMs 显示时长（毫秒），默认 2000；Activity 内嵌时到时移除，系统 Toast 大于 2000 用长提示，否则为短提示
         * @param gravity 位置：Gravity.BOTTOM、Gravity.CENTER 等，默认 Gravity.BOTTOM
         * @param xOffsetDp 水平偏移（dp），向右为正、向左为负，仅系统 Toast 使用；默认 0
         * @param yOffsetDp 垂直偏移（dp）；[android.app.Activity] 嵌入时 BOTTOM 为 FrameLayout.bottomMargin，其他位置（CENTER 除外）为 topMargin，系统 Toast 为 [android.widget.Toast.setGravity] yOffset；默认 64dp
         */
        fun showCustom(
            context: Context,
            text: CharSequence,
            durationMs: Long = 2000L,
            gravity: Int = Gravity.BOTTOM,
            xOffsetDp: Float = 0f,
            yOffsetDp: Float = 64f
        ) {
            val app = context.applicationContext
            // 清理上一次残留的浮层和 Toast
            overlayRef?.get()?.let { prev ->
                (prev.parent as? ViewGroup)?.removeView(prev)
                overlayRef = null
            }
            // Cancelling the earlier toast makes a new message replace it instead of waiting for
            // it to finish.
            toastRef?.get()?.cancel()
            toastRef = null

            // 非 Activity（如 Application）：用系统 Toast
            if (context !is Activity) {
                // 圆角背景 + 12dp/7dp 内边距 + 白字
                val textView = TextView(app).apply {
                    this.text = text
                    setBackgroundResource(R.drawable.bg_custom_toast)
                    val px12 = DensityUtil.getInstance().dp2px(app, 12f)
                    val px7 = DensityUtil.getInstance().dp2px(app, 7f)
                    setPadding(px12, px7, px12, px7)
                    setTextColor(Color.WHITE)
                }
                val toast = Toast(app).apply {
                    view = textView
                    // Only the two system lengths exist, so the exact duration is not kept: 2000
                    // gives LENGTH_SHORT and 2001 gives LENGTH_LONG.
                    duration = if (durationMs > 2000L) Toast.LENGTH_LONG else Toast.LENGTH_SHORT
                    val xPx = DensityUtil.getInstance().dp2px(app, xOffsetDp)
                    val yPx = DensityUtil.getInstance().dp2px(app, yOffsetDp)
                    // CENTER_HORIZONTAL is ORed in, so BOTTOM becomes bottom-centre and yPx is
                    // measured from that edge.
                    setGravity(gravity or Gravity.CENTER_HORIZONTAL, xPx, yPx)
                }
                toast.show()
                toastRef = WeakReference(toast)
                return
            }
            // Activity：在 content 下新加一个 View 作为浮层，到时移除
            val activity = context as Activity
            // The bubble is placed over the Activity's views, so it disappears with the Activity
            // and does not depend on toast permissions.
            val root = activity.findViewById<ViewGroup>(android.R.id.content)
            val toastView = TextView(activity).apply {
                this.text = text
                setBackgroundResource(R.drawable.bg_custom_toast)
                val px12 = DensityUtil.getInstance().dp2px(activity, 12f)
                val px7 = DensityUtil.getInstance().dp2px(activity, 7f)
                setPadding(px12, px7, px12, px7)
                setTextColor(Color.WHITE)
            }
            val layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT
            )
            // This value is the bottom margin for BOTTOM and the top margin for TOP and other
            // gravities. CENTER ignores it, and xOffsetDp is not used on this path.
            val bottomMarginPx = DensityUtil.getInstance().dp2px(activity, yOffsetDp)
            when (gravity) {
                Gravity.BOTTOM -> {
                    layoutParams.gravity = Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL
                    layoutParams.bottomMargin = bottomMarginPx
                }
                Gravity.TOP -> {
                    layoutParams.gravity = Gravity.TOP or Gravity.CENTER_HORIZONTAL
                    layoutParams.topMargin = bottomMarginPx
                }
                Gravity.CENTER -> {
                    layoutParams.gravity = Gravity.CENTER
                }
                else -> {
                    // Example: Gravity.START gives START or CENTER_HORIZONTAL, with the offset
                    // applied as a top margin.
                    layoutParams.gravity = Gravity.CENTER_HORIZONTAL or gravity
                    layoutParams.topMargin = bottomMarginPx
                }
            }
            root.addView(toastView, layoutParams)
            overlayRef = WeakReference(toastView)
            // The parent check covers a view that a newer call has already removed.
            Handler(Looper.getMainLooper()).postDelayed({
                (toastView.parent as? ViewGroup)?.removeView(toastView)
                // The identity check keeps the reference to a newer bubble when this older timer
                // fires after that bubble was shown.
                if (overlayRef?.get() === toastView) overlayRef = null
            }, durationMs)
        }
    }
}
