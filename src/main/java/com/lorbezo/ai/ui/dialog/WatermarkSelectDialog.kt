/*
 * Shows a modal dialog for choosing between no watermark and an AI watermark. The choice lives in
 * currentType, which is seeded from stored settings when the dialog is constructed. Taps on the
 * two rows update it, renderSelection redraws the check icons, and the save button passes it to
 * onConfirmClick. onCreate inflates the binding before any other setup step touches views, and the
 * agreement line carries a clickable link that is forwarded to onAgreementClick.
 */
package com.lorbezo.ai.ui.dialog

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatDialog
import com.google.gson.Gson
import com.lorbezo.ai.R
import com.lorbezo.ai.bean.User
import com.lorbezo.ai.databinding.WatermarkSelectDialogBinding
import com.lorbezo.ai.ui.watermark.WatermarkType
import com.lorbezo.ai.util.MMKVUtils

class WatermarkSelectDialog(
    context: Context,
    private val confirmText: CharSequence? = null,
    private val onTypeChange: ((WatermarkType) -> Unit)? = null,
    private val onAgreementClick: (() -> Unit)? = null,
    private val onConfirmClick: ((WatermarkType) -> Unit)? = null
) : AppCompatDialog(context) {

    private lateinit var binding: WatermarkSelectDialogBinding
    /**
     * Resolved once when the object is built, not in onCreate, so showing the same instance again
     * keeps the last selection instead of re-reading storage.
     */
    private var currentType: WatermarkType = resolveInitialType()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must run before the setup calls below, because each of them reads the lateinit binding
        // and would throw if it were unassigned.
        binding = WatermarkSelectDialogBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // A null confirmText keeps whatever label the layout defines.
        confirmText?.let { binding.tvSave.text = it }
        setupAgreementText()
        renderSelection()
        initListeners()
        setupWindow()
    }

    private fun initListeners() {
        binding.llNone.setOnClickListener { switchType(WatermarkType.NONE) }
        binding.llAi.setOnClickListener { switchType(WatermarkType.AI) }
        binding.tvCancel.setOnClickListener { dismiss() }
        // Cancel closes without any callback, while save reports currentType first and then
        // dismisses; this class never writes the choice back to storage itself.
        binding.tvSave.setOnClickListener {
            onConfirmClick?.invoke(currentType)
            dismiss()
        }
    }

    private fun switchType(type: WatermarkType) {
        // Tapping the row that is already selected does nothing, so onTypeChange fires only on a
        // real change.
        if (currentType == type) return
        currentType = type
        renderSelection()
        onTypeChange?.invoke(type)
    }

    // A stored choice wins; otherwise fall back to the user's aiWatermark flag, defaulting to AI.
    private fun resolveInitialType(): WatermarkType {
        if (MMKVUtils.contains("digital_watermark_type")) {
            return WatermarkType.fromValue(
                MMKVUtils.getInt(
                    "digital_watermark_type",
                    WatermarkType.AI.value
                )
            )
        }
        // A null stored string becomes empty, which the blank check treats as having no user.
        val userJson = MMKVUtils.getString("user_info", "") ?: ""
        if (userJson.isBlank()) return WatermarkType.AI
        return try {
            // Only an explicit false yields NONE; a null user or a null or true aiWatermark both
            // give AI.
            if (Gson().fromJson(userJson, User::class.java)?.aiWatermark != false) {
                WatermarkType.AI
            } else {
                WatermarkType.NONE
            }
        } catch (e: Throwable) {
            // Any parse failure, such as malformed JSON, also falls back to AI.
            WatermarkType.AI
        }
    }

    private fun renderSelection() {
        // The two icons mirror each other, so exactly one row always appears selected.
        val noneSelected = currentType == WatermarkType.NONE
        binding.ivNoneCheck.setImageResource(
            if (noneSelected) R.mipmap.icon_login_slect_down else R.mipmap.icon_login_slect_nor
        )
        binding.ivAiCheck.setImageResource(
            if (!noneSelected) R.mipmap.icon_login_slect_down else R.mipmap.icon_login_slect_nor
        )
    }

    private fun setupAgreementText() {
        val text = "选择无水印即代表确认《用户协议》中「生成合成内容标识」部分"
        val spannableString = SpannableString(text)
        val linkColor = Color.parseColor("#7514FF")
        // Characters 10..16 cover the "《用户协议》" link
        spannableString.setSpan(
            ForegroundColorSpan(linkColor),
            10,
            16,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        spannableString.setSpan(object : ClickableSpan() {
            override fun onClick(widget: View) {
                onAgreementClick?.invoke()
            }

            // Sets the link color and underline explicitly so the link looks the same whatever the
            // TextView defaults are.
            override fun updateDrawState(ds: TextPaint) {
                super.updateDrawState(ds)
                ds.color = linkColor
                ds.isUnderlineText = true
            }
        }, 10, 16, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        binding.tvAgreement.text = spannableString
        // Without LinkMovementMethod the ClickableSpan never receives taps; the transparent
        // highlight removes the press background.
        binding.tvAgreement.movementMethod = LinkMovementMethod.getInstance()
        binding.tvAgreement.highlightColor = Color.TRANSPARENT
    }

    private fun setupWindow() {
        window?.apply {
            // A transparent window background lets the layout's own shape and corners show.
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            attributes?.apply {
                // Takes 80% of screen width, for example 1080 px becomes 864 px.
                width = (context.resources.displayMetrics.widthPixels * 0.8).toInt()
                height = ViewGroup.LayoutParams.WRAP_CONTENT
                gravity = Gravity.CENTER
            }
        }
    }
}
