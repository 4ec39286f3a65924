/*
 * Binds ScriptBean items into a RecyclerView in one of two row layouts, chosen once at
 * construction, and shows a joined title and an image for each item. Every position reports the
 * same view type, derived from layoutType, so each created row is either the horizontal or the
 * grid layout. A tap goes to the onItemClick callback when one was given; otherwise it opens
 * MaterialInfoAct with the item's id as "dataId". submitList swaps the whole list and redraws
 * every row.
 */
package com.lorbezo.ai.ui.home.adapter

import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.lorbezo.ai.R
import com.lorbezo.ai.bean.ScriptBean
import com.lorbezo.ai.ui.material.MaterialInfoAct

class ScriptItemAdapter(
    var items: List<ScriptBean>,
    val context: Context,
    private val layoutType: LayoutType = LayoutType.GRID,
    private val onItemClick: ((ScriptBean) -> Unit)? = null,
) : RecyclerView.Adapter<ScriptItemAdapter.VH>() {

    companion object {
        private const val TYPE_GRID = 0
        private const val TYPE_HORIZONTAL = 1
    }

    override fun getItemViewType(position: Int): Int {
        return when (layoutType) {
            LayoutType.GRID -> TYPE_GRID
            LayoutType.HORIZONTAL -> TYPE_HORIZONTAL
        }
    }

    inner class VH(view: View) : RecyclerView.ViewHolder(view) {
        val iv: ImageView = view.findViewById(R.id.picture_show_iv)
        val tv: TextView = view.findViewById(R.id.title_tv)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        val layoutRes = when (viewType) {
            TYPE_HORIZONTAL -> R.layout.home_script_item_horizontal
            else -> R.layout.home_script_item
        }
        val v = LayoutInflater.from(context).inflate(layoutRes, parent, false)
        return VH(v)
    }

    override fun onBindViewHolder(holder: VH, position: Int) {
        val item = items[position]
        // Title and subTitle are joined with no separator, and a null part becomes empty. For
        // example, title "A" with a null subTitle shows "A".
        holder.tv.text = "${item.title ?: ""}${item.subTitle ?: ""}"
        // 优先使用 coverImg，如果没有则使用 imgUrl
        val showImg = item.coverImg?.takeIf { it.isNotEmpty() } ?: item.imgUrl
        Glide.with(holder.iv).load(showImg).into(holder.iv)
        holder.iv.setOnClickListener {
            // invoke returns Unit when the callback exists, so the run block runs only when
            // onItemClick is null.
            onItemClick?.invoke(item) ?: run {
                val i = Intent(context, MaterialInfoAct::class.java)
                i.putExtra("dataId", item.id)
                context.startActivity(i)
            }
        }
    }

    override fun getItemCount(): Int = items.size

    fun submitList(newDataList: List<ScriptBean>) {
        items = newDataList
        notifyDataSetChanged()
    }

    enum class LayoutType {
        GRID, HORIZONTAL
    }
}
