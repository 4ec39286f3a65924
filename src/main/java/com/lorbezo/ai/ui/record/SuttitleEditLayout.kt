/*
 * Shows an editable list of subtitle lines that the user can change in place, then confirm or
 * dismiss. setList copies the given items into subtitleList, which the inner adapter reads and
 * writes as the same list object, so every edit in a row's EditText lands directly in that list.
 * returnCurrentList hands back this live list, so calling it after the OK callback gives the
 * edited text. Both buttons hide the keyboard and set the whole layout to GONE.
 */
package com.lorbezo.ai.ui.record

import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.lorbezo.ai.R
import com.lorbezo.ai.bean.SubtitleInfo
import com.lorbezo.ai.databinding.SubtitleEditLayoutBinding
import com.lorbezo.ai.util.LogUtil

class SuttitleEditLayout @JvmOverloads constructor(
    context: Context, attr: AttributeSet? = null, defStyleAttr: Int = 0
) : ConstraintLayout(context, attr, defStyleAttr) {

    private var binding: SubtitleEditLayoutBinding
    /**
     * Shared by reference with subtitleAdapter, so changes here and edits from the rows act on the
     * same data.
     */
    private val subtitleList = mutableListOf<SubtitleInfo>()
    private var subtitleAdapter: SubtitleAdapter
    /**
     * Runs before the keyboard is hidden and the layout is dismissed, so the list can still be
     * read inside it.
     */
    var onOkListener = {}

    init {
        val inflateView = LayoutInflater.from(context).inflate(R.layout.subtitle_edit_layout, this, true)
        binding = SubtitleEditLayoutBinding.bind(inflateView)
        subtitleAdapter = SubtitleAdapter(subtitleList)
        binding.subtitleRv.adapter = subtitleAdapter
        binding.ivEditClose.setOnClickListener {
            hideKeyboard()
            // inflate with attachToRoot true returns this layout itself, so the whole editor is
            // hidden.
            inflateView.visibility = GONE
        }
        binding.ivEditOk.setOnClickListener {
            onOkListener()
            hideKeyboard()
            inflateView.visibility = GONE
        }
    }

    private fun hideKeyboard() {
        // Falls back to this view when nothing inside has focus, so a window token is still
        // available.
        val focusView = findFocus() ?: this
        focusView.clearFocus()
        (context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager)?.hideSoftInputFromWindow(
            focusView.windowToken, 0
        )
    }

    fun setList(list: List<SubtitleInfo>) {
        // An empty input keeps the previous contents and leaves the adapter as it was.
        if (list.isEmpty()) {
            LogUtil.w("SuttitleEditLayout", "传入的字幕列表为空")
            return
        }

        // 清空原有列表并重新添加新数据
        subtitleList.clear()
        // Stores copy() of each item, so edits are written into these copies rather than into the
        // caller's objects.
        subtitleList.addAll(list.map { it.copy() })
        LogUtil.i("SuttitleEditLayout", "设置字幕列表，共${subtitleList.size}条")

        // 通知Adapter数据已经更新
        subtitleAdapter.notifyDataSetChanged()
    }

    fun returnCurrentList(): List<SubtitleInfo> {
        // Returns the live list, not a snapshot, so later edits also show up in it.
        return subtitleList
    }

    inner class SubtitleAdapter(private val subtitleList: List<SubtitleInfo>) :
        RecyclerView.Adapter<SubtitleAdapter.VH>() {

        // 存储当前ViewHolder绑定的位置
        inner class VH(view: View) : RecyclerView.ViewHolder(view) {
            val sutEt = view.findViewById<EditText>(R.id.subtitle_et)
            /**
             * The position this holder was last bound to, compared in the watcher against its
             * current adapter position.
             */
            var currentPosition = RecyclerView.NO_POSITION
            var textWatcher: TextWatcher? = null
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
            return VH(
                LayoutInflater.from(context).inflate(R.layout.edit_subtitle_item, parent, false)
            )
        }

        override fun onBindViewHolder(holder: VH, position: Int) {
            // 移除旧的监听器，避免重复添加
            holder.textWatcher?.let { holder.sutEt.removeTextChangedListener(it) }

            // 验证位置有效性
            if (position < 0 || position >= subtitleList.size) {
                LogUtil.e("SubtitleAdapter", "无效的position: $position, 列表大小: ${subtitleList.size}")
                // On this path no watcher is attached, so edits in this row are not saved.
                return
            }

            val subtitleInfo = subtitleList[position]
            // The text is set before the new watcher is added, so loading it is not recorded as an
            // edit.
            holder.sutEt.setText(subtitleInfo.text)
            holder.currentPosition = position

            // 创建新的监听器并保存引用
            val textWatcher = object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
                override fun afterTextChanged(s: Editable?) {
                    val subtitleText = s.toString()
                    // If the holder was bound at 3 but now reports 5, the positions differ and the
                    // text is not saved.
                    val adapterPosition = holder.bindingAdapterPosition

                    // 双重验证：确保位置有效且与ViewHolder绑定的一致
                    if (adapterPosition != RecyclerView.NO_POSITION &&
                        adapterPosition < subtitleList.size &&
                        adapterPosition == holder.currentPosition) {
                        LogUtil.i("SubtitleAdapter", "位置: $adapterPosition, 更改后内容--->$subtitleText")
                        // Writes into the shared list, so the edit is visible through
                        // returnCurrentList.
                        subtitleList[adapterPosition].text = subtitleText
                    } else {
                        LogUtil.w("SubtitleAdapter", "位置不匹配或无效: adapterPosition=$adapterPosition, savedPosition=${holder.currentPosition}")
                    }
                }
            }
            holder.sutEt.addTextChangedListener(textWatcher)
            holder.textWatcher = textWatcher
        }

        override fun getItemCount(): Int {
            return subtitleList.size
        }
    }
}
