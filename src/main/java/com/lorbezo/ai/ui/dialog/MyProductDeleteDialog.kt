/*
 * Shows a confirmation dialog with a title, confirm and cancel buttons, and an optional notice
 * checkbox. Confirm calls deleteOk before dismissing; cancel dismisses first and then calls
 * cancelCallback. When showNoice is true, the checkbox is made visible and every toggle stores its
 * state through MMKVUtils under the key cost_notice. The window is 345 dp wide and can be
 * dismissed by an outside tap, which goes through neither button and so calls neither callback.
 */
package com.lorbezo.ai.ui.dialog

import android.content.Context
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.CheckBox
import android.widget.TextView
import androidx.appcompat.app.AppCompatDialog
import com.lorbezo.ai.R
import com.lorbezo.ai.util.MMKVUtils
import com.yalantis.ucrop.util.DensityUtil

class MyProductDeleteDialog(
    context: Context,
    val title: String,
    val showNoice: Boolean,
    val deleteOk: () -> Unit,
    val cancelCallback: (() -> Unit)? = null,
) : AppCompatDialog(context) {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.delete_dialog_layout)
        val sureTv = findViewById<TextView>(R.id.sure_tv)
        sureTv?.setOnClickListener {
            deleteOk()
            dismiss()
        }
        findViewById<TextView>(R.id.title_tv)?.text = title
        val cancelTv = findViewById<TextView>(R.id.cancel_tv)
        cancelTv?.setOnClickListener {
            if (isShowing) {
                dismiss()
            }
            cancelCallback?.invoke()
        }
        if (showNoice) {
            val noticeCb = findViewById<CheckBox>(R.id.notice_cb)
            noticeCb?.let {
                it.visibility = View.VISIBLE
                it.setOnCheckedChangeListener { buttonView, isChecked ->
                    MMKVUtils.put("cost_notice", isChecked)
                }
            }
        }
        window?.setLayout(DensityUtil.dip2px(context, 345f), WindowManager.LayoutParams.WRAP_CONTENT)
        setCanceledOnTouchOutside(true)
    }
}
