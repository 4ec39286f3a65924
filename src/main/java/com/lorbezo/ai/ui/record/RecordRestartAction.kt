/*
 * Starts a new recording take. It tells the view model to record, resets the record and pause
 * flags and the button visibility, then relaunches a ticker that adds one second of elapsed time
 * per tick and shows it as mm:ss. Near the limit it shows a countdown whose callback stops
 * recording. The script text starts auto-scrolling two seconds after the take begins.
 */
package com.lorbezo.ai.ui.record

import android.view.View
import androidx.lifecycle.lifecycleScope
import com.lorbezo.ai.R
import com.lorbezo.ai.util.LogUtil
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class RecordRestartAction(private val activity: RecordActivity) : () -> Unit {
    override fun invoke() {
        activity.recordViewModel.startRecord()
        activity.isRecord = true
        activity.isPaused = false
        activity.binding.recordIcon.visibility = View.VISIBLE
        activity.setCountdownVisibility(View.GONE)
        activity.binding.recordTv.visibility = View.VISIBLE
        activity.binding.recordAgainTv.visibility = View.GONE
        activity.binding.finishTv.visibility = View.GONE
        // Cancels any earlier ticker so two loops never advance the shared counter at once.
        if (activity.job?.isActive == true) {
            activity.job?.cancel()
        }
        // Elapsed-time ticker: counts up once per second while recording
        activity.job = activity.lifecycleScope.launch {
            if (!activity.isRecord) return@launch
            delay(1000)
            while (true) {
                // While paused, the loop keeps running but the time stays frozen.
                if (!activity.isPaused) {
                    activity.timeLeftInMillis += 1000
                    val minutes = (activity.timeLeftInMillis / 1000 / 60)
                    // For example, 65000 ms gives 1 minute and 5 seconds, shown as 01:05.
                    val seconds = (activity.timeLeftInMillis / 1000 % 60)
                    activity.binding.recordTv.text = String.format("%02d:%02d", minutes, seconds)
                    LogUtil.i("RecordActivity", "倒计时----->${activity.timeLeftInMillis}")
                    // This is an exact equality check, so it fires once, at 02:58, and only if the
                    // count lands on exactly 178000.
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
                if (!activity.isRecord) return@launch
                delay(1000)
            }
        }
        activity.binding.backIv.postDelayed({
            activity.binding.tcqLayout.startAutoScroll()
        }, 2000L)
    }
}
