/*
 * Binds SubCategory items onto views supplied by the caller, without a RecyclerView. setData
 * replaces the contents of dataList. bindView sets the name, selection state and colour from the
 * item's own isSelected flag, and wires a click on the view to the listener.
 */
package com.lorbezo.ai.ui.material

import android.view.View
import android.widget.TextView

import com.lorbezo.ai.R
import com.lorbezo.ai.bean.SubCategory

/**
 * 素材子分类适配器
 */
class SubCategoryAdapter {
    
    val dataList = mutableListOf<SubCategory>()
    private var itemClickListener: ((SubCategory) -> Unit)? = null
    
    fun setData(list: List<SubCategory>) {
        dataList.clear()
        dataList.addAll(list)
    }
    
    fun bindView(view: View, subCategory: SubCategory) {
        val textView: TextView = view.findViewById(R.id.subCategoryName)
        
        textView.text = subCategory.name
        textView.isSelected = subCategory.isSelected
        textView.setTextColor(if (subCategory.isSelected)
            android.graphics.Color.parseColor("#FFFFFFFF")
        else
            android.graphics.Color.parseColor("#888DA1"))
        
        // The listener is read when the click happens, so one set after binding still receives
        // clicks; with none set the click does nothing.
        view.setOnClickListener {
            itemClickListener?.invoke(subCategory)
        }
    }
    
    fun setOnItemClickListener(listener: (SubCategory) -> Unit) {
        itemClickListener = listener
    }
}
