/*
 * Polls each pending task until it settles and turns the query results into per-item UI states on
 * the fragment. Each pass queries every entry, refreshes cover images in dJJList, writes a
 * RunningHubTaskUiState keyed by item id into runningHubStates, and drops settled entries from the
 * map through its iterator. After a pass, the adapter gets the whole state map only when
 * selectStatus is 1, and the loop waits three seconds if anything is left. The caller's map is
 * mutated in place, and polling ends when it empties or the scope is cancelled.
 */
package com.lorbezo.ai.ui.record

import com.lorbezo.ai.bean.ScriptBean
import com.lorbezo.ai.ui.record.adapter.RunningHubTaskUiState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

internal suspend fun CoroutineScope.pollRunningHubTasks(
    fragment: MyProductFragment,
    pending: MutableMap<Int, ScriptBean>
) {
    while (isActive && pending.isNotEmpty()) {
        // An explicit iterator lets settled entries be removed mid-traversal without a
        // concurrent-modification error.
        val iterator = pending.entries.iterator()
        while (iterator.hasNext()) {
            val bean = iterator.next().value
            val result = fragment.queryDigitalHumanTaskInfo(bean)
            if (result.isSuccess) {
                val taskInfo = result.getOrNull()
                val cover = taskInfo?.coverImg
                val list = fragment.dJJList
                val index = list.indexOfFirst { it.id == bean.id }
                // A cover is applied only when it is non-empty and the item is still listed.
                // Replacing the element with a copy keeps the list holding a fresh instance, and
                // the row is redrawn only when selectStatus is 1.
                if (!cover.isNullOrEmpty() && index >= 0) {
                    val item = list[index]
                    if (item.coverImg != cover) {
                        list[index] = item.copy(coverImg = cover)
                        if (fragment.selectStatus == 1) {
                            fragment.productAdapter.notifyItemChanged(index)
                        }
                    }
                }
                // A missing taskInfo gives an empty status, which lands in the final else branch
                // and is treated like a failure.
                val status = taskInfo?.status ?: ""
                if (status.equals("RUNNING", true) ||
                    status.equals("QUEUED", true)
                ) {
                    val sysTime = taskInfo?.sysTime ?: 0L
                    // Server times are in seconds and are scaled to milliseconds, so sysTime 120
                    // becomes 120000. Zero or missing falls back to the device clock.
                    val currentTime = if (sysTime > 0L) sysTime * 1000L else System.currentTimeMillis()
                    // Start and end are also scaled from seconds, and missing values become 0
                    // before the percentage is computed.
                    val progress = fragment.calculateProgressPercent(
                        (taskInfo?.startTime ?: 0L) * 1000L,
                        (taskInfo?.endTime ?: 0L) * 1000L,
                        currentTime
                    )
                    val sourceType = taskInfo?.digitalHumanSourceType
                        ?: bean.digitalHumanSourceType
                    fragment.runningHubStates[bean.id] = RunningHubTaskUiState(
                        mode = 1,
                        progress = progress.coerceAtMost(fragment.maxDigitalHumanProgress(sourceType))
                    )
                } else if (status.equals("SUCCESS", true)) {
                    val videos = taskInfo?.videos.orEmpty()
                    if (videos.isNotEmpty()) {
                        fragment.updateDoneItemVideos(bean.id, videos)
                    }
                    // Videos are stored whenever the list is non-empty, but the entry leaves the
                    // polling set only when at least one usable URL is extracted.
                    if (fragment.extractAvailableVideoUrls(videos).isNotEmpty()) {
                        fragment.runningHubStates[bean.id] = RunningHubTaskUiState(mode = 0)
                        iterator.remove()
                    } else {
                        // Finished without a playable video yet: keep polling at the maximum progress
                        val sourceType = taskInfo?.digitalHumanSourceType
                            ?: bean.digitalHumanSourceType
                        fragment.runningHubStates[bean.id] = RunningHubTaskUiState(
                            mode = 1,
                            progress = fragment.maxDigitalHumanProgress(sourceType)
                        )
                    }
                } else if (status.equals("FAILED", true)) {
                    // Server fields win, and the bean's stored values fill in anything the
                    // response leaves null.
                    val message = taskInfo?.errorMessage ?: bean.errorMessage
                    val canRegenerate = taskInfo?.canRegenerate ?: bean.canRegenerate
                    val caseType = taskInfo?.digitalHumanSourceType ?: bean.digitalHumanSourceType
                    fragment.runningHubStates[bean.id] = RunningHubTaskUiState(
                        mode = 2,
                        errorMessage = message,
                        canRegenerate = canRegenerate,
                        digitalHumanSourceType = caseType
                    )
                    iterator.remove()
                } else {
                    // Any unrecognised or empty status is settled exactly like FAILED and is not
                    // polled again.
                    val message = taskInfo?.errorMessage ?: bean.errorMessage
                    val canRegenerate = taskInfo?.canRegenerate ?: bean.canRegenerate
                    val caseType = taskInfo?.digitalHumanSourceType ?: bean.digitalHumanSourceType
                    fragment.runningHubStates[bean.id] = RunningHubTaskUiState(
                        mode = 2,
                        errorMessage = message,
                        canRegenerate = canRegenerate,
                        digitalHumanSourceType = caseType
                    )
                    iterator.remove()
                }
            } else {
                // A failed query is not retried. The item is marked failed from the bean's own
                // fields and removed.
                fragment.runningHubStates[bean.id] = RunningHubTaskUiState(
                    mode = 2,
                    errorMessage = bean.errorMessage,
                    canRegenerate = bean.canRegenerate,
                    digitalHumanSourceType = bean.digitalHumanSourceType
                )
                iterator.remove()
            }
        }
        // States accumulate even while another tab is shown, but they are pushed to the adapter
        // only when selectStatus is 1.
        if (fragment.selectStatus == 1) {
            fragment.productAdapter.updateRunningHubStates(fragment.runningHubStates)
        }
        // The final delay is skipped once nothing is pending, so the function returns right after
        // the last update.
        if (pending.isNotEmpty()) {
            delay(3000L)
        }
    }
}
