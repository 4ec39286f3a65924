/*
 * Shows a centered, full-width permission dialog built from an inflated layout. Its title, body
 * and two button views are looked up once in init, then filled by chained setters. The Builder
 * holds text, listeners and cancelability with defaults. build() creates the dialog, pushes every
 * value through those setters and then applies cancelability; show() also displays it. Each button
 * click first calls its optional listener with the negative or positive button code, then
 * dismisses the dialog.
 */
package com.lorbezo.ai.util.permission

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.view.Gravity
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import com.lorbezo.ai.R

/**
 * 自定义权限申请对话框
 * 提供链式调用API，支持自定义标题、内容、按钮文本和点击事件
 */
class CustomPermissionDialog(
    context: Context,
) : Dialog(context, R.style.CustomDialogStyle) {

    /**
     * All four views are assigned in init before any setter can run, so they can be non-null
     * without lateinit.
     */
    private var titleTextView: TextView
    private var contentTextView: TextView
    private var cancelButton: TextView
    private var confirmButton: TextView

    init {
        // Inflating with a null parent drops the root layout's own layout params;
        // setupDialogWindow sets the width and height instead.
        val view = LayoutInflater.from(context).inflate(R.layout.dialog_custom_permission, null)
        setContentView(view)

        // 初始化视图
        titleTextView = view.findViewById(R.id.tv_dialog_title)
        contentTextView = view.findViewById(R.id.tv_dialog_content)
        cancelButton = view.findViewById(R.id.tv_dialog_cancel)
        confirmButton = view.findViewById(R.id.tv_dialog_confirm)

        // 设置Dialog样式
        setupDialogWindow()
    }

    private fun setupDialogWindow() {
        window?.apply {
            setGravity(Gravity.CENTER)
            attributes?.apply {
                width = ViewGroup.LayoutParams.MATCH_PARENT
                height = ViewGroup.LayoutParams.WRAP_CONTENT
                // The changed width and height take effect only when the attributes are written
                // back through the window's attributes setter.
                attributes = this
            }
        }
    }

    /**
     * 设置标题文本
     */
    fun setTitle(title: String): CustomPermissionDialog {
        titleTextView.text = title
        return this
    }

    /**
     * 设置内容文本
     */
    fun setContent(content: String): CustomPermissionDialog {
        contentTextView.text = content
        return this
    }

    /**
     * 设置取消按钮文本和点击事件
     */
    fun setCancelButton(
        text: String,
        listener: DialogInterface.OnClickListener? = null
    ): CustomPermissionDialog {
        cancelButton.text = text
        // A new click listener replaces the old one, so only the last call's listener is kept.
        // dismiss runs even when listener is null, so the button always closes the dialog.
        cancelButton.setOnClickListener {
            listener?.onClick(this, DialogInterface.BUTTON_NEGATIVE)
            dismiss()
        }
        return this
    }

    /**
     * 设置确认按钮文本和点击事件
     */
    fun setConfirmButton(
        text: String,
        listener: DialogInterface.OnClickListener? = null
    ): CustomPermissionDialog {
        confirmButton.text = text
        confirmButton.setOnClickListener {
            // The listener runs before dismiss, so it sees the dialog still showing.
            listener?.onClick(this, DialogInterface.BUTTON_POSITIVE)
            dismiss()
        }
        return this
    }

    /**
     * 构建器，用于链式创建Dialog
     */
    class Builder(private val context: Context) {
        /**
         * These defaults apply to any field the caller never sets, because build() always passes
         * all of them to the dialog.
         */
        private var title: String = "权限申请"
        private var content: String = "为了更好地为您提供服务，需要获取相关权限"
        private var cancelText: String = "取消"
        private var confirmText: String = "去开启"
        private var cancelListener: DialogInterface.OnClickListener? = null
        private var confirmListener: DialogInterface.OnClickListener? = null
        /**
         * When true, the back key can close the dialog without calling either button listener.
         */
        private var cancelable: Boolean = true

        /**
         * 设置标题
         */
        fun setTitle(title: String): Builder {
            this.title = title
            return this
        }

        /**
         * 设置内容
         */
        fun setContent(content: String): Builder {
            this.content = content
            return this
        }

        /**
         * 设置取消按钮
         */
        fun setCancelButton(
            text: String,
            listener: DialogInterface.OnClickListener? = null
        ): Builder {
            this.cancelText = text
            this.cancelListener = listener
            return this
        }

        /**
         * 设置确认按钮
         */
        fun setConfirmButton(
            text: String,
            listener: DialogInterface.OnClickListener? = null
        ): Builder {
            this.confirmText = text
            this.confirmListener = listener
            return this
        }

        /**
         * 设置是否可取消
         */
        fun setCancelable(cancelable: Boolean): Builder {
            this.cancelable = cancelable
            return this
        }

        /**
         * 构建Dialog
         */
        fun build(): CustomPermissionDialog {
            val dialog = CustomPermissionDialog(context)
            dialog
                .setTitle(title)
                .setContent(content)
                .setCancelButton(cancelText, cancelListener)
                .setConfirmButton(confirmText, confirmListener)
                .apply {
                    // Inside apply the dialog is the innermost receiver, so this calls
                    // Dialog.setCancelable and not the Builder method of the same name.
                    setCancelable(cancelable)
                }
            return dialog
        }

        /**
         * 构建并显示Dialog
         */
        fun show(): CustomPermissionDialog {
            // Each call builds and shows a new dialog instance.
            val dialog = build()
            dialog.show()
            return dialog
        }
    }

    companion object {
        /**
         * 创建Builder实例
         */
        @JvmStatic
        fun create(context: Context): Builder {
            // @JvmStatic lets Java call CustomPermissionDialog.create(context) directly.
            return Builder(context)
        }
    }
}
