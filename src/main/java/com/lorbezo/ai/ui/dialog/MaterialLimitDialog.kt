/*
 * Shows a notice dialog that can't be cancelled, with caller-supplied title text and a single
 * button that runs the closeDialog callback. onCreate disables back presses and outside taps, and
 * the button handler does not dismiss the dialog itself. The dialog therefore stays open until
 * closeDialog or other caller code calls dismiss().
 */
package com.lorbezo.ai.ui.dialog

import android.content.Context
import android.os.Bundle
import androidx.appcompat.app.AppCompatDialog
import com.lorbezo.ai.R
import com.lorbezo.ai.databinding.MaterialLimitDialogBinding

/**
 * 素材数量限制弹窗
 *
 * 用于显示素材数量超过限制时的提示信息。
 *
 * ### 使用示例
 * ```kotlin
 * MaterialLimitDialog(
 *     context,
 *     "素材数量已达到上限",
 * ) {
 *     // 关闭弹窗的逻辑
 * }.show()
 * ```
 *
 * ### 参数说明
 * - `context`: 上下文对象。
 * - `title`: 弹窗标题。
 * - `closeDialog`: 关闭弹窗的回调函数。
 */
class MaterialLimitDialog(
    context: Context,
    val title: String,
    private val closeDialog: () -> Unit = {}
) : AppCompatDialog(context) {

    // 弹窗布局的视图绑定
    private lateinit var limitDialog: MaterialLimitDialogBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // 加载视图
        limitDialog = MaterialLimitDialogBinding.inflate(layoutInflater)
        setContentView(limitDialog.root)
        setCanceledOnTouchOutside(false)
        setCancelable(false)

        limitDialog.tvTitle.text = title
        limitDialog.btnNegative.setOnClickListener {
            closeDialog()
        }
        window?.setBackgroundDrawableResource(R.drawable.round_white)
    }
}
