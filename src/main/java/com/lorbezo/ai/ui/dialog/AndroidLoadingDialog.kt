/*
 * Shows one modal loading indicator built from plain views: a rounded box holding a spinning
 * progress bar and a caption, centered in a full-screen transparent window that dims the screen
 * behind it. The object keeps the current dialog in a single field. show first closes any earlier
 * dialog, so repeated calls replace it instead of stacking. Because back presses and outside
 * touches are disabled, callers must call dismiss to close it.
 */
package com.lorbezo.ai.ui.dialog

import android.app.Dialog
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.lorbezo.ai.R

/**
 * 原生 Android 加载 Dialog（不使用 Compose）。
 */
object AndroidLoadingDialog {

    /**
     * The dialog now on screen, or null; since it lives in a process-wide object, it keeps the
     * Context passed to show alive until dismiss runs.
     */
    private var dialog: Dialog? = null

    fun show(context: Context, title: String = "加载中...") {
        // Closing the earlier dialog first keeps this field pointing at the visible one; without
        // it, an older dialog would stay on screen with no reference left to close it.
        dismiss()

        val container = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            background = GradientDrawable().apply {
                shape = GradientDrawable.RECTANGLE
                cornerRadius = 12f.dp(context)
                // 半透明灰黑背景
                setColor(0x80000000.toInt())
            }
            // Padding is converted from dp, so at density 2.0 it becomes 96 px left and right and
            // 48 px top and bottom.
            setPadding(
                48f.dp(context).toInt(),
                24f.dp(context).toInt(),
                48f.dp(context).toInt(),
                24f.dp(context).toInt()
            )
        }

        val progressBar = ProgressBar(context).apply {
            isIndeterminate = true
            indeterminateTintList = ColorStateList.valueOf(
                ContextCompat.getColor(context, R.color.home_text_select)
            )
            layoutParams = LinearLayout.LayoutParams(
                36f.dp(context).toInt(),
                36f.dp(context).toInt()
            )
        }

        val textView = TextView(context).apply {
            text = title
            textSize = 14f
            setTextColor(0xFFFFFFFF.toInt())
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply { topMargin = 12f.dp(context).toInt() }
        }

        container.addView(progressBar)
        container.addView(textView)

        // 用全屏 FrameLayout 确保窗口够大，再用 gravity=center 把 container 贴在中间
        val root = FrameLayout(context).apply {
            addView(
                container,
                FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    Gravity.CENTER
                )
            )
        }

        // With the translucent theme and the MATCH_PARENT window size set below, the root
        // FrameLayout covers the whole screen, so gravity can center the box.
        dialog = Dialog(context, android.R.style.Theme_Translucent_NoTitleBar).apply {
            setContentView(root)
            window?.apply {
                setLayout(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
                )
                setBackgroundDrawable(ColorDrawable(0x00000000))
                // Together with setDimAmount(0.5f), this darkens the activity behind the dialog at
                // half strength.
                addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
                // The system bars must draw their own backgrounds, with the translucent flags
                // cleared, for the transparent bar colors below to take effect and let the dim
                // show under the bars.
                addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
                clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS or WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION)
                statusBarColor = 0x00000000
                navigationBarColor = 0x00000000
                // 内容延伸到状态栏和导航栏下方
                decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN)
                setDimAmount(0.5f)
            }
            // Only a call to dismiss can close it.
            setCancelable(false)
            setCanceledOnTouchOutside(false)
            show()
        }
    }

    fun dismiss() {
        dialog?.dismiss()
        dialog = null
    }

    /**
     * Multiplies by display density, so 36f at density 3.0 gives 108 px; call sites truncate the
     * result with toInt.
     */
    private fun Float.dp(context: Context): Float =
        this * context.resources.displayMetrics.density
}
