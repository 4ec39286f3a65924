/*
 * Shows an update prompt as a DialogFragment whose force flag and description are kept in its
 * arguments Bundle. newInstance stores both values, onCreate and onStart read the flag to block
 * cancelling, outside taps and Back, and initData wires the buttons, hides the close icon when
 * forced and fills in the description. The confirm button only posts a fragment result under
 * "request_key" to the parent FragmentManager, so whoever listens on that key starts the actual
 * update.
 */
package com.lorbezo.ai.ui.dialog

import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.os.bundleOf
import com.lorbezo.ai.R
import com.lorbezo.ai.base.BindingDialogFragment
import com.lorbezo.ai.databinding.DialogUpdateBinding

/**
 * 更新提示弹窗
 *
 * 使用示例：
 *   // 普通弹窗（可关闭）
 *   UpdateDialog.newInstance(forceUpdate = false, updateDesc = "优化体验").show(parentFragmentManager, "update_normal")
 *
 *   // 强制更新（不可关闭）
 *   UpdateDialog.newInstance(forceUpdate = true, updateDesc = "必须更新").show(parentFragmentManager, "update_force")
 *
 * 需配套布局：res/layout/dialog_update.xml
 *   - ivClose：关闭按钮（可见性由代码控制）
 *   - tvUpdateDesc：更新说明
 *   - btnConfirm：单按钮：更新/确定
 */
class UpdateDialog : BindingDialogFragment<DialogUpdateBinding>() {

    companion object {
        private const val ARG_FORCE_UPDATE = "arg_force_update"
        private const val ARG_UPDATE_DESC = "arg_update_desc"

        fun newInstance(
            forceUpdate: Boolean = false,
            updateDesc: String = ""
        ): UpdateDialog {
            val dialog = UpdateDialog()
            val args = Bundle().apply {
                putBoolean(ARG_FORCE_UPDATE, forceUpdate)
                putString(ARG_UPDATE_DESC, updateDesc)
            }
            dialog.arguments = args
            return dialog
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NORMAL, R.style.BlurDialogTheme)
        // Missing arguments read as not forced, so the dialog stays cancelable.
        isCancelable = arguments?.getBoolean(ARG_FORCE_UPDATE) != true
    }

    override fun onStart() {
        super.onStart()
        // This runs in onStart, once the dialog and its window exist; the width fills the screen
        // and the height follows the content.
        dialog?.window?.setLayout(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )

        // 强制更新：不可点击外部关闭，屏蔽返回键
        val forceUpdate = arguments?.getBoolean(ARG_FORCE_UPDATE) ?: false
        dialog?.setCanceledOnTouchOutside(!forceUpdate)
        // Returning true consumes the key, so when the update is forced Back is swallowed; every
        // other key returns false and keeps its default handling.
        dialog?.setOnKeyListener { _, keyCode, _ ->
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                // 强制更新：返回键不可关闭
                forceUpdate
            } else {
                false
            }
        }
    }

    override fun initBinding(inflater: LayoutInflater, container: ViewGroup?): DialogUpdateBinding {
        return DialogUpdateBinding.inflate(inflater, container, false)
    }

    override fun initData() {
        val forceUpdate = arguments?.getBoolean(ARG_FORCE_UPDATE) ?: false
        val updateDesc = arguments?.getString(ARG_UPDATE_DESC).orEmpty()

        // 确认（更新）按钮：回发结果，由宿主触发真实更新流程；强制更新时不关闭
        binding.btnConfirm.setOnClickListener {
            // The result Bundle carries only the flag, not the description, so the listener learns
            // just that an update was requested.
            parentFragmentManager.setFragmentResult(
                "request_key",
                bundleOf("request_update" to true)
            )
            // A forced dialog stays open after posting, so each further tap posts the result
            // again.
            if (!forceUpdate) dismiss()
        }

        // 关闭按钮。根据是否强制更新来显示/隐藏
        binding.ivClose.setOnClickListener {
            dismiss()
        }
        binding.ivClose.visibility = if (forceUpdate) View.GONE else View.VISIBLE

        val desc = updateDesc.ifEmpty { "" }
        // With an empty description, tvUpdateDesc keeps whatever text the layout gives it.
        if (desc.isNotEmpty()) {
            binding.tvUpdateDesc.text = desc
        }
    }
}
