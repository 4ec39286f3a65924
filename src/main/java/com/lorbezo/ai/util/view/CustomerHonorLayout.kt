/*
 * Inflates an editable text card that has a character counter, an optional delete icon and an
 * error notice, all configured from HonorLayoutStyle attributes. A text watcher keeps the counter
 * current, trims input beyond the maximum length and shows the notice with a red border when the
 * field is empty. Both edits and a delete tap set the public changeCustomer flag.
 */
package com.lorbezo.ai.util.view

import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import com.lorbezo.ai.R
import com.lorbezo.ai.databinding.CustomerCardHonorLayoutBinding
import com.lorbezo.ai.util.LogUtil

// 自定义 LinearLayout
class CustomerHonorLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {

    /**
     * The value 14 is used only if the attribute lookup is skipped; init replaces it with the
     * attribute's value or the same default.
     */
    private var maxTextCount = 14
    private var delIcon = true
    private var hintText: String? = context.getString(R.string.honor_text)
    private var showNoticeText: String? = ""
    private val layoutBinding: CustomerCardHonorLayoutBinding
    /**
     * Only ever set to true, by any text change or a delete tap; nothing in this class resets it.
     */
    var changeCustomer:Boolean = false
    private val TAG = CustomerHonorLayout::class.java.simpleName

    init {
        // 解析自定义属性
        val typedArray = context.obtainStyledAttributes(attrs, R.styleable.HonorLayoutStyle,
            0, 0)
        maxTextCount = typedArray.getInt(R.styleable.HonorLayoutStyle_maxTextLength, 14)
        delIcon = typedArray.getBoolean(R.styleable.HonorLayoutStyle_showDel, true)
        // Replaces the string-resource default; getString returns null when the attribute is
        // absent, which leaves the field with no hint.
        hintText = typedArray.getString(R.styleable.HonorLayoutStyle_hintText)
        showNoticeText = typedArray.getString(R.styleable.HonorLayoutStyle_noticeText)
        typedArray.recycle()

        val inflater = LayoutInflater.from(context)
        val customView = inflater.inflate(R.layout.customer_card_honor_layout, this, true)

        layoutBinding = CustomerCardHonorLayoutBinding.bind(customView)

        // Hiding the icon also hides the only path in this class that removes the card.
        layoutBinding.delIv.visibility = if (!delIcon) View.GONE else View.VISIBLE
        layoutBinding.etPosition.hint = hintText
        layoutBinding.tvPositionCount.text =  "0/" + maxTextCount
        layoutBinding.tvNoticeError.text = showNoticeText

        layoutBinding.delIv.setOnClickListener {
            // 从父类中移除当前视图
            val parentView = layoutBinding.root.parent as ViewGroup?
            parentView?.removeView(layoutBinding.root)
            // The card is detached from its parent but still counts as a change for whoever reads
            // changeCustomer.
            changeCustomer = true
        }

        layoutBinding.etPosition.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
            }

            override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
            }

            override fun afterTextChanged(editable: Editable?) {
                // Runs after every edit, including programmatic setText from setContentText and
                // the truncation below, so those edits also set changeCustomer.
                layoutBinding.tvPositionCount.text = editable?.length.toString() + "/" + maxTextCount

                // With a maximum of 14, pasting 16 characters keeps the first 14. That setText
                // re-enters this watcher, which then shows 14/14.
                if (editable!!.length > maxTextCount){
                    layoutBinding.etPosition.setText(editable.subSequence(0,maxTextCount).toString())
                }

                // The notice appears only for an empty field with a non-empty noticeText
                // attribute; setNoticeText changes the shown text but not showNoticeText, so it
                // doesn't affect this check.
                if (editable.isEmpty() && showNoticeText != null && showNoticeText!!.isNotEmpty()){
                    layoutBinding.tvNoticeError.visibility = View.VISIBLE
                    layoutBinding.contentLl.setBackgroundResource(R.drawable.item_red_border_round)
                }else{
                    layoutBinding.tvNoticeError.visibility = View.GONE
                    layoutBinding.contentLl.setBackgroundResource(R.drawable.item_gray_round)
                }

                changeCustomer = true
            }
        })


    }

    fun setHintText(hintText: Int) {
        layoutBinding.etPosition.setHint(hintText)
    }

    fun getContentText(): String {
        return layoutBinding.etPosition.text.toString()
    }

    /**
     * Triggers afterTextChanged, so filling the field this way also sets changeCustomer and
     * applies truncation.
     */
    fun setContentText(content: String) {
        layoutBinding.etPosition.setText(content)
    }

    fun setNoticeText(noticeText: String) {
        layoutBinding.tvNoticeError.text = noticeText
    }

    /**
     * Turns editing and delete taps on or off together. isClickable is set explicitly because
     * setting a click listener makes the icon clickable.
     */
    fun setClEnable(isEnable:Boolean) {
        LogUtil.i("setClEnable","setClEnable--->"+isEnable)
        layoutBinding.etPosition.isEnabled = isEnable
        layoutBinding.etPosition.isFocusable = isEnable
        layoutBinding.delIv.isClickable = isEnable
        layoutBinding.etPosition.isFocusableInTouchMode = isEnable

    }
}
