/*
 * Builds the fragment's list of scripts waiting to be edited from a load result. On success, each
 * server item is merged with a local record that shares its logId, which fills in a local video
 * path, title, subtitle and creation time. Stale polling states are then dropped and the count
 * label is updated. The list, empty page or error page is shown, and polling is started, only when
 * selectStatus is 1. A refresh in progress is finished on both success and error.
 */
package com.lorbezo.ai.ui.record

import com.lorbezo.ai.R
import com.lorbezo.ai.bean.ResultBean
import com.lorbezo.ai.bean.ScriptBeanList
import com.lorbezo.ai.network.UiState

internal fun MyProductFragment.handleProductState(state: UiState<ResultBean<ScriptBeanList>>) {
    when (state) {
        is UiState.Loading -> Unit
        is UiState.Success -> {
            if (binding.smartRl.isRefreshing) binding.smartRl.finishRefresh()
            val sourceList = state.data.data.list
            dJJList = sourceList.map { item ->
                val matchedLocal = allLocalProduct.firstOrNull {
                    // Items with a null logId never match, so they keep their server fields.
                    item.logId != null && it.logId == item.logId
                }
                val resolvedLocalUrl = resolveLocalShootVideoPath(
                    rawLocalPath = matchedLocal?.localUrl,
                    shootType = item.shootType,
                    scriptId = item.id
                )
                // For shootType 2 with a resolved local path, the local video replaces imgUrl and
                // coverImg becomes null.
                val isOnlyLocalVideo = item.shootType == 2 && resolvedLocalUrl != null
                val finalImgUrl = resolvedLocalUrl ?: item.imgUrl ?: ""
                val finalCoverImg = if (isOnlyLocalVideo) null else item.coverImg
                var title = item.title
                var subTitle = item.subTitle
                if (title.isNullOrBlank() && subTitle.isNullOrBlank()) {
                    // Local title text may hold "title   subtitle" separated by three spaces
                    val titleText = matchedLocal?.titleText ?: ""
                    if (titleText.isNotBlank()) {
                        if (titleText.contains("   ")) {
                            val parts = titleText.split("   ")
                            // Only an exact two-part split is used: "A   B" gives title "A，" and
                            // subTitle "B", while three parts fall back to the whole text as the
                            // title.
                            if (parts.isNotEmpty() && parts.size == 2) {
                                title = parts[0].trim()
                                subTitle = parts[1].trim()
                                if (title.isNotEmpty() && subTitle.isNotEmpty() && !title.endsWith("，")) {
                                    title += "，"
                                }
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
                var finalTitle = title
                // If both are still blank after the local text, the server's showTitle is used
                // with an empty subtitle.
                if (title.isNullOrBlank() && subTitle.isNullOrBlank()) {
                    val showTitle = item.showTitle
                    if (!showTitle.isNullOrBlank()) {
                        finalTitle = showTitle
                        subTitle = ""
                    }
                }
                item.copy(
                    title = finalTitle,
                    subTitle = subTitle,
                    imgUrl = finalImgUrl,
                    coverImg = finalCoverImg,
                    createTime = if (item.createTime == 0L) {
                        // A zero server createTime is replaced by the local record's time when a
                        // match exists.
                        matchedLocal?.createTime ?: item.createTime
                    } else {
                        item.createTime
                    }
                )
            }.toMutableList()
            val validDjjIds = dJJList.map { it.id }.toSet()
            // Keeps runningHubStates keyed only by ids in the new list, and this same map is then
            // passed to the adapter.
            runningHubStates.keys.removeAll { it !in validDjjIds }
            binding.djjCb.text = String.format(getString(R.string.djj), dJJList.size)
            if (selectStatus == 1) {
                if (dJJList.isEmpty()) {
                    productAdapter.submitList(emptyList())
                    pageStateView.setEmptyState(text = "暂无待剪辑任务")
                    pageStateView.showEmpty()
                } else {
                    // Scrolling runs in the submit callback, so it happens after the new list is
                    // applied.
                    productAdapter.submitList(dJJList) {
                        scrollListToTop()
                    }
                    productAdapter.updateRunningHubStates(runningHubStates)
                    pageStateView.showContent()
                }
                startRunningHubPollingIfNeeded()
            }
        }

        is UiState.Error -> {
            if (binding.smartRl.isRefreshing) binding.smartRl.finishRefresh()
            if (selectStatus == 1) {
                pageStateView.setErrorState(text = "加载失败，请重试")
                pageStateView.showError()
            }
        }
    }
}
