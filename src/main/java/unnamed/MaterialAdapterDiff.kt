/*
 * Shows a list of ScriptBean items in a RecyclerView, with each row inflated from one layout and
 * filled in by its view holder. ListAdapter uses DiffCallback to compare each new list with the
 * old one: rows are matched by id, and a matched row is rebound only when the items are not equal.
 * onBindViewHolder passes the item at that position, along with the adapter's click callback, to
 * bind. bind sets the title, categories, image, tag chips and click listener.
 */
package unnamed

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.lorbezo.ai.R
import com.lorbezo.ai.bean.ScriptBean
import com.lorbezo.ai.util.DensityUtil

class MaterialAdapterDiff(
    private val onItemClick: (ScriptBean) -> Unit = {},
) : ListAdapter<ScriptBean, MaterialAdapterDiff.HomeItemViewHolder>(DiffCallback()) {

    // DiffUtil 回调
    private class DiffCallback : DiffUtil.ItemCallback<ScriptBean>() {
        override fun areItemsTheSame(oldItem: ScriptBean, newItem: ScriptBean): Boolean {
            // Items with the same id count as the same row, so an edited item is updated in place
            // instead of being removed and inserted again.
            return oldItem.id == newItem.id
        }

        override fun areContentsTheSame(oldItem: ScriptBean, newItem: ScriptBean): Boolean {
            // Relies on ScriptBean's equals; when it returns false, the matched row is bound
            // again.
            return oldItem == newItem
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): HomeItemViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.home_rv_item, parent, false)
        return HomeItemViewHolder(view)
    }

    override fun onBindViewHolder(holder: HomeItemViewHolder, position: Int) {
        holder.bind(getItem(position), onItemClick)
    }

    class HomeItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val captureIv: AppCompatImageView = itemView.findViewById(R.id.capture_iv)
        private val titleTv: TextView = itemView.findViewById(R.id.title_tv)
        private val centerTv: TextView = itemView.findViewById(R.id.center_tv)
        private val tagLl: LinearLayout = itemView.findViewById(R.id.tag_ll)

        fun bind(item: ScriptBean, onItemClick: (ScriptBean) -> Unit) {
            titleTv.text = item.title + item.subTitle
            // 分类关键词
            centerTv.text = item.categories?.joinToString("｜") ?: ""

            // 标签
            tagLl.removeAllViews()
            // 封面为空时使用 imgUrl
            val imgUrl = if (item.coverImg.isNullOrEmpty()) item.imgUrl else item.coverImg
            // Glide.with(view) ties the request to that view, and into() replaces any earlier load
            // still pending for this recycled holder.
            Glide.with(captureIv).load(imgUrl).into(captureIv)
            // Chips are rebuilt on every bind. The removeAllViews call above clears chips left
            // from the item this holder showed before, so they do not pile up. Null tags leave the
            // row without chips.
            item.tags?.forEach { tag ->
                val tagTv = TextView(itemView.context).apply {
                    text = tag
                    setTextColor(this.context.getColor(R.color.gray_888DA1))
                    textSize = 12f
                    setPadding(
                        DensityUtil.getInstance().dp2px(itemView.context,8f),
                        DensityUtil.getInstance().dp2px(itemView.context,3f),
                        DensityUtil.getInstance().dp2px(itemView.context,8f),
                        DensityUtil.getInstance().dp2px(itemView.context,3f)
                    )
                    background = this.context.getDrawable(R.drawable.material_item_round_shape)
                    val layoutParams = LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT
                    )
                    // Each chip, the last one included, gets a 6dp gap after it.
                    layoutParams.marginEnd = DensityUtil.getInstance().dp2px(itemView.context,6f)
                    this.layoutParams = layoutParams
                }
                tagLl.addView(tagTv)
            }

            // The listener is set again on each bind so it always reports the item this holder
            // currently shows.
            itemView.setOnClickListener {
                onItemClick.invoke(item)
            }
        }
    }
}
