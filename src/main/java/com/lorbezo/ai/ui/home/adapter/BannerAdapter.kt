/*
 * Shows a fixed list of banner images in a RecyclerView. Each row inflates banner_item, uses Glide
 * to load the item's picUrl into its ImageView, and opens the item's url through
 * IntentUtil.startToWebIntent when tapped.
 */
package com.lorbezo.ai.ui.home.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.lorbezo.ai.R
import com.lorbezo.ai.bean.BannerBean
import com.lorbezo.ai.util.IntentUtil

class BannerAdapter(
    val items: List<BannerBean>,
    val context: Context,
) : RecyclerView.Adapter<BannerAdapter.VH>() {

    inner class VH(val view: View) : RecyclerView.ViewHolder(view) {
        val iv: ImageView = view.findViewById(R.id.banner_show_iv)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        val v = LayoutInflater.from(context).inflate(R.layout.banner_item, parent, false)
        return VH(v)
    }

    override fun onBindViewHolder(holder: VH, position: Int) {
        // A position outside the list or a null field gives an empty trimmed string instead of
        // throwing, so picUrl and url both fall back to empty.
        val img = items.getOrNull(position)?.picUrl.orEmpty().trim()
        val url = items.getOrNull(position)?.url.orEmpty().trim()
        // 使用 Glide 加载网络图片
        Glide.with(holder.iv)
            .load(img)
            .into(holder.iv)
        // When the url is blank or missing, the listener is still set but does nothing, so tapping
        // that banner has no effect.
        holder.iv.setOnClickListener {
            if (url.isNotEmpty()) {
                IntentUtil.startToWebIntent(context, url)
            }
        }
    }

    override fun getItemCount(): Int = items.size
}
