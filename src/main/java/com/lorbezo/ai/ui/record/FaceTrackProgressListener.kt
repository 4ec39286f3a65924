/*
 * Relays face-tracking progress to the activity's progress view, posting each update to the UI
 * thread.
 */
package com.lorbezo.ai.ui.record

class FaceTrackProgressListener(
    private val activity: RecordFinishActivity
) : (Int) -> Unit {
    override fun invoke(progress: Int) {
        activity.runOnUiThread {
            if (progress > 0) {
                // Zero or negative progress is skipped; 40 shows as 15.
                val displayProgress = minOf(progress, 15)
                activity.binding.progressView.setProgress(displayProgress)
            }
        }
    }
}
