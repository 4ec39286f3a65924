/*
 * Builds and shows a centered two-button confirmation dialog with an optional subtitle and
 * checkbox. Builder collects text, colors, cancel flags and click callbacks, and create() passes
 * the Builder itself into the dialog. The dialog reads those values in onCreate, which runs when
 * it is first shown, so Builder changes made after create() but before the first show still apply.
 * onCreate inflates the layout, binds the views, copies the builder values onto them, wires the
 * button clicks and then sizes the window. The click callbacks are looked up from the Builder each
 * time a button is clicked.
 */
package com.lorbezo.ai.ui.dialog

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.TextView
import androidx.appcompat.app.AppCompatDialog
import com.lorbezo.ai.R

/**
 * 通用弹窗
 *
 * 使用示例：
 *
 * ```kotlin
 * CommonDialog.Builder(context)
 *     .setTitle("标题")
 *     .setSubtitle("副标题内容")
 *     .setCheckBoxText("复选框文本")
 *     .setShowCheckBox(false)
 *     .setLeftButtonText("取消")
 *     .setRightButtonText("确定")
 *     .setLeftButtonTextColor(ContextCompat.getColor(context, R.color.gray))
 *     .setRightButtonTextColor(ContextCompat.getColor(context, R.color.colorPrimary))
 *     .setCanceledOnTouchOutside(true)
 *     .setCancelable(true)
 *     .setOnLeftButtonClickListener { dialog, isChecked ->
 *         // 处理左侧按钮点击（取消按钮）
 *     }
 *     .setOnRightButtonClickListener { dialog, isChecked ->
 *         // 处理右侧按钮点击（确定按钮）
 *     }
 *     .create()
 *     .show()
 * ```
 *
 * 注意：如需手动控制弹窗的关闭，可以在点击事件中调用 `dialog.dismiss()`。
 *
 * 参数说明：
 * - **Builder**:
 *   - `setTitle(title: String)`: 设置弹窗标题。
 *   - `setTitle(titleResId: Int)`: 设置弹窗标题（通过资源 ID）。
 *   - `setSubtitle(subtitle: String)`: 设置弹窗副标题。
 *   - `setSubtitle(subtitleResId: Int)`: 设置弹窗副标题（通过资源 ID）。
 *   - `setShowCheckBox(show: Boolean)`: 设置是否显示复选框，默认为 `false`。
 *   - `setCheckBoxText(text: String)`: 设置复选框文本。
 *   - `setCheckBoxText(textResId: Int)`: 设置复选框文本（通过资源 ID）。
 *   - `setLeftButtonText(text: String)`: 设置左侧按钮（通常是取消按钮）文本。
 *   - `setLeftButtonText(textResId: Int)`: 设置左侧按钮文本（通过资源 ID）。
 *   - `setRightButtonText(text: String)`: 设置右侧按钮（通常是确定按钮）文本。
 *   - `setRightButtonText(textResId: Int)`: 设置右侧按钮文本（通过资源 ID）。
 *   - `setLeftButtonTextColor(color: Int)`: 设置左侧按钮文本颜色。
 *   - `setRightButtonTextColor(color: Int)`: 设置右侧按钮文本颜色。
 *   - `setCanceledOnTouchOutside(cancel: Boolean)`: 设置点击外部是否可取消，默认为 `true`。
 *   - `setCancelable(cancelable: Boolean)`: 设置按下返回键是否可取消，默认为 `true`。
 *   - `setOnLeftButtonClickListener(autoDismiss: Boolean = true, listener: (CommonDialog, Boolean) -> Unit)`: 设置左侧按钮（取消）点击监听，可选择点击后是否自动关闭。
 *   - `setOnRightButtonClickListener(autoDismiss: Boolean = true, listener: (CommonDialog, Boolean) -> Unit)`: 设置右侧按钮（确定）点击监听，可选择点击后是否自动关闭。
 */
class CommonDialog private constructor(context: Context, private val builder: Builder) :
    AppCompatDialog(context) {

    /**
     * Bound in initView from common_dialog_layout, and read by initData and initListener, so
     * initView must run first or those calls throw UninitializedPropertyAccessException.
     */
    private lateinit var titleTv: TextView
    private lateinit var subtitleTv: TextView
    private lateinit var noticeCb: CheckBox
    private lateinit var cancelTv: TextView
    private lateinit var sureTv: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // 加载视图
        val inflater = LayoutInflater.from(context)
        // Inflated with a null parent, so the layout_* attributes on the root are ignored, and
        // setupWindow sets the window size instead.
        val view = inflater.inflate(R.layout.common_dialog_layout, null)
        setContentView(view)

        // 初始化控件
        initView(view)

        // 初始化数据
        initData()

        // 初始化监听器
        initListener()

        // 设置窗口属性
        setupWindow()
    }

    private fun initView(view: View) {
        titleTv = view.findViewById(R.id.title_tv)
        subtitleTv = view.findViewById(R.id.subtitle_tv)
        noticeCb = view.findViewById(R.id.notice_cb)
        cancelTv = view.findViewById(R.id.cancel_tv)
        sureTv = view.findViewById(R.id.sure_tv)
    }

    /**
     * Copies Builder values onto the views. A null title, button text, color or checkbox text
     * leaves whatever the layout defines, while a missing subtitle hides its view rather than
     * keeping the layout default.
     */
    private fun initData() {
        // 设置标题
        builder.getTitle()?.let { titleTv.text = it }

        // 设置副标题
        if (builder.getSubtitle().isNullOrBlank()) {
            subtitleTv.visibility = View.GONE
        } else {
            subtitleTv.visibility = View.VISIBLE
            subtitleTv.text = builder.getSubtitle()
        }

        // 设置按钮文本
        builder.getLeftButtonText()?.let { cancelTv.text = it }
        builder.getRightButtonText()?.let { sureTv.text = it }

        // 设置按钮文本颜色
        builder.getLeftButtonTextColor()?.let { cancelTv.setTextColor(it) }
        builder.getRightButtonTextColor()?.let { sureTv.setTextColor(it) }

        // 设置复选框
        noticeCb.visibility = if (builder.getShowCheckBox()) View.VISIBLE else View.GONE
        builder.getCheckBoxText()?.let { noticeCb.text = it }
        // 设置对话框属性
        setCanceledOnTouchOutside(builder.getCanceledOnTouchOutside())
        setCancelable(builder.getCancelable())
    }

    /**
     * Both buttons run the same sequence: the callback first, with the current checkbox state,
     * then dismiss if autoDismiss is set. With no listener registered, the autoDismiss flag keeps
     * its default of true, so the button still closes the dialog.
     */
    private fun initListener() {
        // 设置左侧按钮点击事件（取消按钮）
        cancelTv.setOnClickListener {
            // isChecked is passed even when the checkbox is hidden; the user cannot toggle it
            // then, so it reports the layout's initial state.
            builder.getLeftButtonClickListener()?.invoke(this, noticeCb.isChecked)
            // Checked after the callback, so with autoDismiss false the callback decides whether
            // to keep the dialog open or call dismiss() itself.
            if (builder.getAutoDismissOnLeftClick()) {
                dismiss()
            }
        }

        // 设置右侧按钮点击事件（确定按钮）
        sureTv.setOnClickListener {
            builder.getRightButtonClickListener()?.invoke(this, noticeCb.isChecked)
            if (builder.getAutoDismissOnRightClick()) {
                dismiss()
            }
        }
    }

    /**
     * Makes the window background transparent, so only the inflated layout is drawn, and centers
     * the dialog on screen.
     */
    private fun setupWindow() {
        window?.run {
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            attributes?.let {
                it.width = ViewGroup.LayoutParams.WRAP_CONTENT
                it.height = ViewGroup.LayoutParams.WRAP_CONTENT
                it.gravity = Gravity.CENTER
                // 设置弹窗宽度为屏幕宽度的 80%
                val displayMetrics = context.resources.displayMetrics
                // Replaces the WRAP_CONTENT width set above; on a 1080 px wide screen, 1080 * 0.8
                // = 864.0, which is truncated to 864 px. The height stays WRAP_CONTENT.
                val dialogWidth = (displayMetrics.widthPixels * 0.8).toInt()
                it.width = dialogWidth
            }
        }
    }

    /**
     * Builder 类，用于构建 CommonDialog 实例。
     */
    class Builder(private val context: Context) {
        /**
         * The dialog reads every field through the getters below. A null value means "not set" and
         * leaves the layout's own value in place.
         */
        private var title: String? = null
        private var subtitle: String? = null
        private var showCheckBox: Boolean = false
        private var checkBoxText: String? = null
        private var leftButtonText: String? = null
        private var rightButtonText: String? = null
        private var leftButtonTextColor: Int? = null
        private var rightButtonTextColor: Int? = null
        private var canceledOnTouchOutside: Boolean = true
        private var cancelable: Boolean = true
        private var leftButtonClickListener: ((CommonDialog, Boolean) -> Unit)? = null
        private var rightButtonClickListener: ((CommonDialog, Boolean) -> Unit)? = null
        /**
         * Defaults to true and changes only through setOnLeftButtonClickListener or
         * setOnRightButtonClickListener, so auto-dismiss can't be turned off without also
         * supplying a listener.
         */
        private var autoDismissOnLeftClick: Boolean = true
        private var autoDismissOnRightClick: Boolean = true

        /**
         * 设置弹窗标题。
         */
        fun setTitle(title: String) = apply { this.title = title }

        /**
         * 设置弹窗标题（通过资源 ID）。
         */
        fun setTitle(titleResId: Int) = apply { this.title = context.getString(titleResId) }

        /**
         * 设置弹窗副标题。
         */
        fun setSubtitle(subtitle: String) = apply { this.subtitle = subtitle }

        /**
         * 设置弹窗副标题（通过资源 ID）。
         */
        fun setSubtitle(subtitleResId: Int) = apply { this.subtitle = context.getString(subtitleResId) }

        /**
         * 设置是否显示复选框。
         */
        fun setShowCheckBox(show: Boolean) = apply { this.showCheckBox = show }

        /**
         * 设置复选框文本。
         */
        fun setCheckBoxText(text: String) = apply {
            // Setting the checkbox text also shows the checkbox. In the usage example
            // setShowCheckBox(false) comes afterwards, so that checkbox ends up hidden.
            this.checkBoxText = text
            this.showCheckBox = true
        }

        /**
         * 设置复选框文本（通过资源 ID）。
         */
        fun setCheckBoxText(textResId: Int) = apply {
            this.checkBoxText = context.getString(textResId)
            this.showCheckBox = true
        }

        /**
         * 设置左侧按钮（通常是取消按钮）文本。
         */
        fun setLeftButtonText(text: String) = apply { this.leftButtonText = text }

        /**
         * 设置左侧按钮文本（通过资源 ID）。
         */
        fun setLeftButtonText(textResId: Int) = apply { this.leftButtonText = context.getString(textResId) }

        /**
         * 设置右侧按钮（通常是确定按钮）文本。
         */
        fun setRightButtonText(text: String) = apply { this.rightButtonText = text }

        /**
         * 设置右侧按钮文本（通过资源 ID）。
         */
        fun setRightButtonText(textResId: Int) = apply { this.rightButtonText = context.getString(textResId) }

        /**
         * 设置左侧按钮文本颜色。
         */
        fun setLeftButtonTextColor(color: Int) = apply { this.leftButtonTextColor = color }

        /**
         * 设置右侧按钮文本颜色。
         */
        fun setRightButtonTextColor(color: Int) = apply { this.rightButtonTextColor = color }

        /**
         * 设置弹窗是否可在外部点击取消。
         */
        fun setCanceledOnTouchOutside(cancel: Boolean) = apply { this.canceledOnTouchOutside = cancel }

        /**
         * 设置弹窗是否可在按下返回键时取消。
         */
        fun setCancelable(cancelable: Boolean) = apply { this.cancelable = cancelable }

        /**
         * 设置左侧按钮点击监听。
         *
         * @param autoDismiss 是否在点击后自动关闭弹窗，默认为 `true`。
         * @param listener 点击事件回调，包含 CommonDialog 实例和复选框是否被选中。
         */
        fun setOnLeftButtonClickListener(autoDismiss: Boolean = true, listener: (CommonDialog, Boolean) -> Unit) = apply {
            this.leftButtonClickListener = listener
            this.autoDismissOnLeftClick = autoDismiss
        }

        /**
         * 设置右侧按钮点击监听。
         *
         * @param autoDismiss 是否在点击后自动关闭弹窗，默认为 `true`。
         * @param listener 点击事件回调，包含 CommonDialog 实例和复选框是否被选中。
         */
        fun setOnRightButtonClickListener(autoDismiss: Boolean = true, listener: (CommonDialog, Boolean) -> Unit) = apply {
            this.rightButtonClickListener = listener
            this.autoDismissOnRightClick = autoDismiss
        }

        /**
         * 创建 CommonDialog 实例。
         */
        fun create(): CommonDialog {
            // Passes this Builder by reference rather than as a snapshot; the dialog reads its
            // values in onCreate and reads the listeners on each click.
            return CommonDialog(context, this)
        }

        /**
         * 创建并立即显示 CommonDialog。
         */
        fun show(): CommonDialog {
            // Returns the shown dialog so the caller can dismiss it later.
            val dialog = create()
            dialog.show()
            return dialog
        }

        // Getter 方法用于内部访问
        fun getTitle() = title
        fun getSubtitle() = subtitle
        fun getShowCheckBox() = showCheckBox
        fun getCheckBoxText() = checkBoxText
        fun getLeftButtonText() = leftButtonText
        fun getRightButtonText() = rightButtonText
        fun getLeftButtonTextColor() = leftButtonTextColor
        fun getRightButtonTextColor() = rightButtonTextColor
        fun getCanceledOnTouchOutside() = canceledOnTouchOutside
        fun getCancelable() = cancelable
        fun getLeftButtonClickListener() = leftButtonClickListener
        fun getRightButtonClickListener() = rightButtonClickListener
        fun getAutoDismissOnLeftClick() = autoDismissOnLeftClick
        fun getAutoDismissOnRightClick() = autoDismissOnRightClick
    }
}
