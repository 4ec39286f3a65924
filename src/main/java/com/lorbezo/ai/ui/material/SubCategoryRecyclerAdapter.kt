/*
 * Shows SubCategory items in a RecyclerView with one selected row tracked by index in
 * selectedPosition, not by the items' own flags. setData resets the selection to the first row;
 * setSelectedPosition clamps and redraws the old and new rows. Row clicks update the selection
 * directly and then call the listener. getSelectedSubCategoryId turns the selection into an id
 * string for callers.
 */
package com.lorbezo.ai.ui.material

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.lorbezo.ai.R
import com.lorbezo.ai.bean.SubCategory

/**
 * 素材子分类适配器（RecyclerView版本）
 */
class SubCategoryRecyclerAdapter : RecyclerView.Adapter<SubCategoryRecyclerAdapter.ViewHolder>() {
    
    val dataList = mutableListOf<SubCategory>()
    private var itemClickListener: ((SubCategory) -> Unit)? = null
    /**
     * Starts at 0, so the first row is shown as selected before any click.
     */
    internal var selectedPosition = 0

    
    fun setData(list: List<SubCategory>) {
        dataList.clear()
        dataList.addAll(list)
        selectedPosition = 0
        notifyDataSetChanged()
    }

    fun getSelectedPosition(): Int = selectedPosition

    fun setSelectedPosition(position: Int) {
        // Example: with 5 items, 9 becomes 4 and -2 becomes 0; an empty list gives the range 0..0,
        // so the result is 0.
        val newPosition = position.coerceIn(0, (dataList.size - 1).coerceAtLeast(0))
        val originalPosition = selectedPosition
        // Returning early avoids redrawing rows when the selection does not change.
        if (newPosition == originalPosition) return
        selectedPosition = newPosition
        if (dataList.isNotEmpty()) {
            notifyItemChanged(originalPosition)
            notifyItemChanged(selectedPosition)
        } else {
            notifyDataSetChanged()
        }
    }
    
    fun getSelectedSubCategoryId(): String {
        // An empty list, or a stale index past the end, yields an empty string rather than an
        // exception.
        if (dataList.isEmpty() || selectedPosition >= dataList.size) {
            return ""
        }
        
        val selectedItem = dataList[selectedPosition]

        // id为-1的"全部"项返回其余所有子分类id，以逗号分隔
        if (selectedItem.id == -1) {
            // Example: ids [-1, 3, 7] with the -1 row selected return "3,7"; if -1 is the only
            // item, the result is an empty string.
            return dataList.filter { it.id != -1 }.joinToString(",") { it.id.toString() }
        } else {
            return selectedItem.id.toString()
        }
    }
    
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_sub_category, parent, false)
        return ViewHolder(view)
    }
    
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(dataList[position], position == selectedPosition)
    }
    
    override fun getItemCount(): Int = dataList.size
    
    fun setOnItemClickListener(listener: (SubCategory) -> Unit) {
        itemClickListener = listener
    }
    
    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val textView: TextView = itemView.findViewById(R.id.subCategoryName)
        
        fun bind(subCategory: SubCategory, isSelected: Boolean) {
            textView.text = subCategory.name
            textView.isSelected = isSelected
            textView.setTextColor(
                if (isSelected) android.graphics.Color.parseColor("#FFFFFFFF")
                else android.graphics.Color.parseColor("#888DA1")
            )
            
            itemView.setOnClickListener {
                val previousPosition = selectedPosition
                // This path bypasses setSelectedPosition, so no clamping or early return applies.
                // Both rows are redrawn and only then is the listener told which item was clicked.
                selectedPosition = adapterPosition
                notifyItemChanged(previousPosition)
                notifyItemChanged(selectedPosition)
                itemClickListener?.invoke(subCategory)
            }
        }
    }
}
