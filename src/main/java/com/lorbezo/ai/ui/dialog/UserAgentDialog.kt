/*
 * Shows a consent dialog whose body is HTML with two in-app link targets, "user_agreement" and
 * "privacy_policy". setupClickableHtmlText parses the HTML, replaces each URLSpan with a
 * ClickableSpan that opens the matching web page through IntentUtil and colours the link, then
 * lets the TextView receive link taps. btnPositive ends the process, while btnNegative stores
 * userAgentAgree = 1 in the default MMKV instance and calls closeDialog. The window is sized from
 * the display metrics minus fixed dp2px offsets.
 */
package com.lorbezo.ai.ui.dialog

import android.content.Context
import android.os.Bundle
import android.text.SpannableString
import android.text.Spanned
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.URLSpan
import android.graphics.Color
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatDialog
import androidx.core.text.HtmlCompat
import com.lorbezo.ai.R
import com.lorbezo.ai.databinding.UserAgentDialogBinding
import com.lorbezo.ai.util.DensityUtil
import com.lorbezo.ai.util.IntentUtil
import com.tencent.mmkv.MMKV
import kotlin.system.exitProcess

class UserAgentDialog(actcontext: Context) : AppCompatDialog(actcontext) {
    companion object {
        val userContent = """
            <html>
            <body>
              <p>感谢您对本产品的支持，在此将向您告知产品使用过程当中，产品可以提供的各项服务以及可能收集的信息和数据，以确保您的权益得到充分的保障。</p>
            	  <p><b>我们承诺:</b></p>
            	  <p>我们会严格按照相关法律法规要求，采取各种安全措施来保护您的个人信息。如果未经您的授权，我们不会使用您的个人信息用于您未授权的其它途径或目的。</p>
            	  <p>在使用本产品之前，请您阅读本产品相关的<a href="user_agreement">《用户协议》</a>和<a href="privacy_policy">《隐私政策》</a></p>
            	  <p>点击“同意”按钮，表示您已知情并同意以上协议和以下约定。</p>
            	  <p>1. 为了保障软件的安全运行和账户安全，我们会申请收集您的<br/>设备信息、IP地址、WLAN、MAC地址。</p>
              <p>2. 拍摄视频，需要使用您的媒体影音、图片、视频、音频、相机、麦克风权限。</p>
              <p>3. 我们尊重您的选择权，您可以访问、更正、删除您的个人信息并管理您的授权，我们也为您提供注销、投诉反馈渠道。</p>
            </body>
            </html>
        """.trimIndent()
    }
    /**
     * This runs after agreement is saved; the dialog never dismisses itself on that path, so the
     * owner must assign this callback to close it.
     */
    var closeDialog: () -> Unit = {}
    private lateinit var userAgentDialogBinding: UserAgentDialogBinding
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        userAgentDialogBinding = UserAgentDialogBinding.inflate(layoutInflater)
        setContentView(userAgentDialogBinding.root)

        // 启用可点击的HTML文本
        setupClickableHtmlText(userContent, userAgentDialogBinding.tvContent)
        setCanceledOnTouchOutside(false)
        userAgentDialogBinding.btnPositive.setOnClickListener {
            try {
                // This ends the process with status -1, so the process stops here and no agreement
                // is recorded.
                exitProcess(-1)
            } catch (e: Exception) {

            }
        }
        userAgentDialogBinding.btnNegative.setOnClickListener {
            // Agreement is stored as the int 1 before the callback runs.
            MMKV.defaultMMKV().putInt("userAgentAgree", 1).apply()
            closeDialog()
        }
        // Both sizes are absolute pixel values set after setContentView, so they override the
        // layout's own size.
        val width =
            context.resources.displayMetrics.widthPixels - DensityUtil.getInstance().dp2px(context, 48f)
        val height =
            context.resources.displayMetrics.heightPixels - DensityUtil.getInstance().dp2px(context, 320f)
        window?.setLayout(width, height)
        window?.setBackgroundDrawableResource(R.drawable.round_white)
    }

    /**
     * 设置可点击的HTML文本
     */
    fun setupClickableHtmlText(htmlText: String, textView: TextView) {
        // Compact mode separates block elements such as <p> with single line breaks, and each <a
        // href> becomes a URLSpan holding the raw href text.
        val htmlSpanned: Spanned = HtmlCompat.fromHtml(htmlText, HtmlCompat.FROM_HTML_MODE_COMPACT)
        
        // The result is copied into a SpannableString so that spans can be removed and added.
        val spannableString = SpannableString(htmlSpanned)
        
        // 遍历所有URL Span并添加点击事件
        val urlSpans = spannableString.getSpans(0, spannableString.length, URLSpan::class.java)
        
        for (urlSpan in urlSpans) {
            val start = spannableString.getSpanStart(urlSpan)
            val end = spannableString.getSpanEnd(urlSpan)
            // Start, end and flags are read before removal, because getSpanStart returns -1 for a
            // span no longer attached.
            val flags = spannableString.getSpanFlags(urlSpan)
            spannableString.removeSpan(urlSpan)
            
            val clickableSpan = object : ClickableSpan() {
                override fun onClick(widget: View) {
                    // 根据不同的URL进行不同的处理
                    when (urlSpan.url) {
                        "user_agreement" -> {
                            IntentUtil.startToWebIntent(context, "http://app-docs.example/app/agreement_user.html")
                        }
                        "privacy_policy" -> {
                            IntentUtil.startToWebIntent(context, "http://app-docs.example/app/privacy-policy.html")
                        }
                    }
                }
                
                // Only the colour is set and super is not called, so the default link underline is
                // not drawn.
                override fun updateDrawState(ds: TextPaint) {
                    // 设置链接颜色
                    ds.color = Color.parseColor("#7514FF")
                }
            }
            
            spannableString.setSpan(clickableSpan, start, end, flags)
        }
        
        textView.text = spannableString
        // LinkMovementMethod routes touches to ClickableSpan.onClick; without it the links cannot
        // be tapped.
        textView.movementMethod = LinkMovementMethod.getInstance()
        // 避免点击时的背景色变化
        textView.highlightColor = android.graphics.Color.TRANSPARENT
    }
}
