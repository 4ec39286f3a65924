/*
 * Shows script items with a poster and title, plus an overlay: a progress ring while a generation
 * task runs, or an error panel with retry and delete once it has failed. Rows are diffed by id
 * through ListAdapter, while task states sit in a separate map keyed by the same id. Updating that
 * map notifies only the rows whose state changed, using a payload that redraws just the overlay
 * and leaves the poster and listeners alone.
 */
package com.lorbezo.ai.ui.record.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.google.android.material.progressindicator.CircularProgressIndicator
import com.lorbezo.ai.R
import com.lorbezo.ai.bean.ScriptBean
import com.lorbezo.ai.util.VideoUtil
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class MyProductAdapterDiff(
    private val onItemClick: (ScriptBean) -> Unit = {},
    private val onRetryClick: (ScriptBean) -> Unit = {},
    private val onDeleteClick: (ScriptBean) -> Unit = {}
) : ListAdapter<ScriptBean, MyProductAdapterDiff.HomeItemViewHolder>(DiffCallback()) {

    // Latest task state per item id, replaced as a whole by updateRunningHubStates and read on
    // every bind; an item with no entry shows neither overlay.
    private var runningHubStates: Map<Int, RunningHubTaskUiState> = emptyMap()

    class HomeItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        private val captureIv: ImageView = itemView.findViewById(R.id.picture_show_iv)
        private val titleTv: TextView = itemView.findViewById(R.id.title_tv)
        private val runningContainer: View = itemView.findViewById(R.id.running_container_ll)
        private val runningProgress: CircularProgressIndicator = itemView.findViewById(R.id.running_progress_cpi)
        private val runningProgressText: TextView = itemView.findViewById(R.id.running_progress_tv)
        private val runningStatusText: TextView = itemView.findViewById(R.id.running_status_tv)
        private val failedMask: View = itemView.findViewById(R.id.failed_mask_v)
        private val failedContent: View = itemView.findViewById(R.id.failed_content_ll)
        private val generateErrorMessage: TextView = itemView.findViewById(R.id.generate_error_message_tv)
        private val retryGenerateButton: TextView = itemView.findViewById(R.id.retry_generate_tv)
        private val deleteIv: ImageView = itemView.findViewById(R.id.delete_iv)

        // Full bind: overlay first, then title and poster, then new click listeners that capture
        // this item, so a recycled row reports the item it now shows.
        fun bind(
            item: ScriptBean,
            taskUiState: RunningHubTaskUiState?,
            onItemClick: (ScriptBean) -> Unit,
            onRetryClick: (ScriptBean) -> Unit,
            onDeleteClick: (ScriptBean) -> Unit
        ) {
            bindRunningState(item, taskUiState)
            bindContent(item)
            itemView.setOnClickListener { onItemClick(item) }
            retryGenerateButton.setOnClickListener { onRetryClick(item) }
            deleteIv.setOnClickListener { onDeleteClick(item) }
        }

        fun bindRunningState(item: ScriptBean, taskUiState: RunningHubTaskUiState?) {
            // Overlays apply only when shootType is 2; mode 1 shows the running overlay, mode 2
            // shows the failed one, and any other mode or a null state shows neither. The delete
            // icon appears only on failure.
            val isRunning = item.shootType == 2 && taskUiState?.mode == 1
            val isFailed = item.shootType == 2 && taskUiState?.mode == 2
            runningContainer.visibility = if (isRunning) View.VISIBLE else View.GONE
            failedMask.visibility = if (isFailed) View.VISIBLE else View.GONE
            failedContent.visibility = if (isFailed) View.VISIBLE else View.GONE
            deleteIv.visibility = if (isFailed) View.VISIBLE else View.GONE
            if (isRunning) {
                // A missing progress counts as 0 and is clamped to 0..100 for the ring and label,
                // so 130 shows 100%, while the message switch tests the unclamped value against
                // 90.
                val progress = taskUiState?.progress ?: 0
                runningProgress.setProgress(progress.coerceIn(0, 100))
                runningProgressText.text = "${progress.coerceIn(0, 100)}%"
                runningStatusText.text = if (progress >= 90) "全力生成中\n请耐心等待" else "数字人生成中..."
            }
            if (isFailed) {
                // Error text falls back from the task state's message to the item's own, skipping
                // blank ones, then to a fixed default text.
                generateErrorMessage.text = taskUiState?.errorMessage?.takeIf { it.isNotBlank() }
                    ?: item.errorMessage?.takeIf { it.isNotBlank() }
                            ?: "生成失败"
                // Source type and regenerate flag each prefer the task state over the item, and
                // the flag must equal exactly 1.
                val type = taskUiState?.digitalHumanSourceType ?: item.digitalHumanSourceType
                val canRegenerate = (taskUiState?.canRegenerate ?: item.canRegenerate) == 1
                // Only source type 0 can be regenerated
                val isHuoshan = type == 0
                retryGenerateButton.visibility = if (isHuoshan && canRegenerate) View.VISIBLE else View.GONE
            } else {
                retryGenerateButton.visibility = View.GONE
            }
        }

        private fun bindContent(item: ScriptBean) {
            // 标题+副标题，都为空时显示创建时间
            val titleText = item.title ?: ""
            val subTitleText = item.subTitle ?: ""
            // Title and subtitle are joined with no separator, so "Foo" and "Bar" give "FooBar";
            // only when both are empty is createTime, read as epoch milliseconds, formatted in the
            // default locale, and a non-positive createTime leaves the title empty.
            val showTitle = if (titleText.isEmpty() && subTitleText.isEmpty()) {
                if (item.createTime > 0) {
                    SimpleDateFormat("yy-MM-dd HH:mm:ss", Locale.getDefault()).format(Date(item.createTime))
                } else {
                    ""
                }
            } else {
                titleText + subTitleText
            }
            titleTv.text = showTitle
            // An empty coverImg falls through to imgUrl, and a null or empty imgUrl shows the
            // default image.
            val displayPoster = item.coverImg?.takeIf { it.isNotEmpty() } ?: item.imgUrl
            if (!displayPoster.isNullOrEmpty()) {
                if (displayPoster.endsWith(".mp4", ignoreCase = true)) {
                    val videoFile = File(displayPoster)
                    val coverFile = if (videoFile.exists()) VideoUtil.getCoverSidecarFile(displayPoster) else null
                    if (coverFile != null && coverFile.exists()) {
                        // 如果有本地封面，直接加载
                        Glide.with(captureIv)
                            .load(coverFile)
                            .placeholder(R.mipmap.bitmap_mywork)
                            .error(R.mipmap.bitmap_mywork)
                            .into(captureIv)
                    } else {
                        // 动态截取视频第一帧
                        val options = RequestOptions()
                            .frame(0)
                            .centerCrop()
                            .error(R.mipmap.bitmap_mywork)
                        // Frame 0 is decoded with both the disk and memory caches off, so each
                        // bind decodes the video again.
                        Glide.with(captureIv)
                            .asBitmap()
                            .load(videoFile)
                            .diskCacheStrategy(DiskCacheStrategy.NONE)
                            .skipMemoryCache(true)
                            .placeholder(R.mipmap.bitmap_mywork)
                            .apply(options)
                            .into(captureIv)
                    }
                } else {
                    Glide.with(captureIv)
                        .load(displayPoster)
                        .placeholder(R.mipmap.bitmap_mywork)
                        .error(R.mipmap.bitmap_mywork)
                        .into(captureIv)
                }
            } else {
                Glide.with(captureIv).load(R.mipmap.bitmap_mywork).into(captureIv)
            }
        }
    }

    // Rows match by id, so an edited item counts as a change rather than a removal and insertion;
    // contents are compared with equals.
    private class DiffCallback : DiffUtil.ItemCallback<ScriptBean>() {
        override fun areItemsTheSame(oldItem: ScriptBean, newItem: ScriptBean) = oldItem.id == newItem.id
        override fun areContentsTheSame(oldItem: ScriptBean, newItem: ScriptBean) = oldItem == newItem
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): HomeItemViewHolder =
        HomeItemViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.product_script_item, parent, false)
        )

    override fun onBindViewHolder(holder: HomeItemViewHolder, position: Int) {
        holder.bind(
            getItem(position),
            runningHubStates[getItem(position).id],
            onItemClick,
            onRetryClick,
            onDeleteClick
        )
    }

    override fun onBindViewHolder(holder: HomeItemViewHolder, position: Int, payloads: MutableList<Any>) {
        // A running-state payload redraws only the overlay and skips the poster load and
        // listeners; any other payload list, including an empty one, falls through to the full
        // bind.
        if (payloads.contains(PAYLOAD_RUNNING_STATE)) {
            holder.bindRunningState(getItem(position), runningHubStates[getItem(position).id])
            return
        }
        super.onBindViewHolder(holder, position, payloads)
    }

    // Takes the complete state map, so ids absent from it lose their overlay; the map is copied,
    // so later edits to the caller's map need another call.
    fun updateRunningHubStates(states: Map<Int, RunningHubTaskUiState>) {
        val oldStates = runningHubStates
        runningHubStates = states.toMap()
        // With no rows there is nothing to refresh, but the new map is still kept for later binds.
        if (currentList.isEmpty()) return
        // Only rows whose old and new states differ get a payload notify, so progress moving from
        // 40 to 55 on one item redraws that item's overlay alone.
        currentList.forEachIndexed { index, item ->
            if (oldStates[item.id] != runningHubStates[item.id]) {
                notifyItemChanged(index, PAYLOAD_RUNNING_STATE)
            }
        }
    }

    companion object {
        private const val PAYLOAD_RUNNING_STATE = "payload_running_state"
    }
}
