/*
 * Shows a list of filters, each with its name, its image and a border that marks the one selected
 * row. Tapping a row moves the selection there, passes the position to the click callback, then
 * redraws the old and new rows so only one border stays visible.
 */
package com.lorbezo.ai.ui.record.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.lorbezo.ai.R

class FilterAdapter(
    private val context: Context,
    private val filters: List<FilterItem>,
    private val onItemClick: (Int) -> Unit
) : RecyclerView.Adapter<FilterAdapter.ViewHolder>() {
    /**
     * Index of the highlighted row; starting at 0 marks the first filter before any tap, and
     * setting it from outside does not redraw rows.
     */
    var selectedPosition = 0;

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val ivImage: ImageView = itemView.findViewById(R.id.ivImage)
        val textName: TextView = itemView.findViewById(R.id.filter_name)
        val border: View = itemView.findViewById(R.id.selectedBorder)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.meiyan_item_layout, parent, false)
        return ViewHolder(view)
    }


    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = filters[position]
        holder.textName.text = item.name
        holder.ivImage.setImageResource(item.imageRes)

        val isSelected = position == (selectedPosition)
        // INVISIBLE rather than GONE keeps the border's space in the layout, so selecting a row
        // does not change its size.
        holder.border.visibility =
            if (isSelected) View.VISIBLE else View.INVISIBLE
        holder.itemView.setOnClickListener {
            val lastSelected = selectedPosition
            selectedPosition = holder.adapterPosition
            onItemClick.invoke(position)
            notifyItemChanged(lastSelected)
            notifyItemChanged(selectedPosition)
        }
    }

    override fun getItemCount(): Int = filters.size
}
