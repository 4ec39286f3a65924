/*
 * Begins recording from the screen. It starts the view model's recorder, marks the activity as
 * recording and unpaused, and shows the timer while hiding the restart and finish controls. It
 * then launches a ticker coroutine that adds one second per tick to the shared elapsed time. At
 * 178000 ms a countdown appears whose callback clicks the record button and pins the time at
 * 180000 ms. The script text starts auto-scrolling two seconds after the start.
 */
package com.lorbezo.ai.ui.record

import android.view.View
import androidx.lifecycle.lifecycleScope
import com.lorbezo.ai.R
import com.lorbezo.ai.util.LogUtil
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class RecordStartAction(private val activity: RecordActivity) : () -> Unit {
    override fun invoke() {
        activity.recordViewModel.startRecord()
        activity.isRecord = true
        activity.isPaused = false
        activity.binding.recordIcon.visibility = View.VISIBLE
        activity.setCountdownVisibility(View.GONE)
        activity.binding.recordTv.visibility = View.VISIBLE
        activity.binding.recordAgainTv.visibility = View.GONE
        activity.binding.finishTv.visibility = View.GONE
        // A still-active ticker from an earlier start is cancelled first, otherwise both would
        // increment the same counter.
        if (activity.job?.isActive == true) {
            activity.job?.cancel()
        }
        // Elapsed-time ticker: counts up once per second while recording
        activity.job = activity.lifecycleScope.launch {
            if (!activity.isRecord) return@launch
            delay(1000)
            while (true) {
                if (!activity.isPaused) {
                    activity.timeLeftInMillis += 1000
                    // Whole minutes and remaining seconds: for example, 178000 ms gives 2 and 58,
                    // displayed as 02:58.
                    val minutes = (activity.timeLeftInMillis / 1000 / 60)
                    val seconds = (activity.timeLeftInMillis / 1000 % 60)
                    activity.binding.recordTv.text = String.format("%02d:%02d", minutes, seconds)
                    LogUtil.i("RecordActivity", "倒计时----->${activity.timeLeftInMillis}")
                    if (activity.timeLeftInMillis == 178000L) {
                        activity.setCountdownVisibility(View.VISIBLE)
                        activity.binding.timeNoticeTv.text = activity.getString(R.string.record_end_time)
                        activity.recordViewModel.countDownAction(activity.binding.countdownTv) {
                            activity.binding.recordRb.performClick()
                            activity.timeLeftInMillis = 180000L
                            activity.setCountdownVisibility(View.GONE)
                        }
                    }
                }
                // The recording flag is rechecked on every tick, so clearing it ends the loop
                // before the next delay.
                if (!activity.isRecord) return@launch
                delay(1000)
            }
        }
        activity.binding.backIv.postDelayed({
            activity.binding.tcqLayout.startAutoScroll()
        }, 2000L)
    }
}
