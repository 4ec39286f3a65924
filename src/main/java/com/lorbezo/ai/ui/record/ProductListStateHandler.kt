/*
 * Turns the completed-list network state into the fragment's done list and, when the done tab
 * (selectStatus 2) is shown, into its visible list or error page. Each remote script is merged
 * with a locally recorded video file and with the local script that has the same logId. Titles and
 * createTime draw only on the local scripts already stored in allLocalProduct when this runs.
 */
package com.lorbezo.ai.ui.record

import com.lorbezo.ai.R
import com.lorbezo.ai.bean.ResultBean
import com.lorbezo.ai.bean.ScriptBeanList
import com.lorbezo.ai.network.UiState
import com.lorbezo.ai.util.MMKVUtils
import java.io.File

internal class ProductListStateHandler(private val fragment: MyProductFragment) {

  fun handle(state: UiState<ResultBean<ScriptBeanList>>) {
    when (state) {
      is UiState.Loading -> {
        // no-op
      }

      is UiState.Success -> {
        if (fragment.binding.smartRl.isRefreshing) {
          fragment.binding.smartRl.finishRefresh()
        }

        // Each item scans record_dir for DO_<user_id>_<id>.mp4; a missing directory makes
        // listFiles() return null, so no local file is used.
        fragment.doneList = state.data.data.list
          .asSequence()
          .map { script ->
            val localFile = File(fragment.requireContext().filesDir, "/record_dir/")
              .listFiles()
              ?.firstOrNull { file -> file.name == "DO_${MMKVUtils.getInt("user_id")}_${script.id}.mp4" }
            // A local file path wins over the remote URL; with neither, imgUrl becomes an empty
            // string.
            val videoUrl = localFile?.absolutePath ?: script.imgUrl.orEmpty()
            // The remote cover is dropped whenever a local video exists.
            val coverUrl = if (localFile == null) script.coverImg else null
            // Scripts with a null logId never match a local script.
            val localScript = fragment.allLocalProduct.firstOrNull { localItem ->
              script.logId != null && script.logId == localItem.logId
            }
            var title = script.title
            var subTitle = script.subTitle
            // Without remote titles, use the local title text; "   " separates title and subtitle
            if (title.isNullOrBlank() && subTitle.isNullOrBlank()) {
              val titleText = localScript?.titleText.orEmpty()
              if (titleText.isNotBlank()) {
                if (titleText.contains("   ")) {
                  // For example, "Hello   World" gives title "Hello，" and subtitle "World"; text
                  // with three or more parts stays whole as the title.
                  val parts = titleText.split("   ")
                  if (parts.isNotEmpty() && parts.size == 2) {
                    val head = parts[0].trim()
                    val tail = parts[1].trim()
                    subTitle = tail
                    // The full-width comma is added only when both halves are non-empty and head
                    // lacks one already.
                    title = if (head.isNotEmpty() && tail.isNotEmpty() && !head.endsWith("，")) "$head，" else head
                  } else {
                    subTitle = ""
                    title = titleText
                  }
                } else {
                  subTitle = ""
                  title = titleText
                }
              }
            }
            // Still no titles: fall back to the show title
            if (title.isNullOrBlank() && subTitle.isNullOrBlank()) {
              val showTitle = script.showTitle
              if (!showTitle.isNullOrBlank()) {
                subTitle = ""
                title = showTitle
              }
            }
            // A createTime of 0 counts as unset and takes the matched local script's time, if any.
            script.copy(
              title = title,
              subTitle = subTitle,
              imgUrl = videoUrl,
              coverImg = coverUrl,
              createTime = if (script.createTime == 0L) localScript?.createTime ?: script.createTime else script.createTime,
            )
          }
          .toMutableList()

        // The count label updates whichever tab is selected.
        fragment.binding.doneCb.text = String.format(fragment.getString(R.string.wdzp_done), fragment.doneList.size)
        // Only the done tab has its shown list and page state changed.
        if (fragment.selectStatus == 2) {
          if (fragment.doneList.isEmpty()) {
            fragment.productAdapter.submitList(emptyList())
            fragment.pageStateView.setEmptyState(text = "暂无已完成任务")
            fragment.pageStateView.showEmpty()
          } else {
            // Scrolling runs in the callback passed to submitList, after the new list is handed
            // over.
            fragment.productAdapter.submitList(fragment.doneList) {
              fragment.scrollListToTop()
            }
            fragment.pageStateView.showContent()
          }
        }
      }

      is UiState.Error -> {
        // Refresh is finished on error too, so the refresh indicator does not keep spinning.
        if (fragment.binding.smartRl.isRefreshing) {
          fragment.binding.smartRl.finishRefresh()
        }
        // Other tabs keep their current content when this request fails.
        if (fragment.selectStatus == 2) {
          fragment.pageStateView.setErrorState(text = "加载失败，请重试")
          fragment.pageStateView.showError()
        }
      }
    }
  }
}
