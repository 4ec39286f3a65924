/*
 * Completes a suspended task-info wait successfully with the received response, pairing with the
 * error resumer on the same continuation.
 */
package com.lorbezo.ai.ui.record

import com.lorbezo.ai.util.digitalhuman.DigitalHumanTaskInfoResponse
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation

internal class DigitalHumanTaskInfoResumer(
  private val continuation: CancellableContinuation<Result<DigitalHumanTaskInfoResponse>>,
) : (DigitalHumanTaskInfoResponse) -> Unit {

  override fun invoke(value: DigitalHumanTaskInfoResponse) {
    // The isActive check lets only the first callback resume it; any later or post-cancellation
    // callback is ignored.
    if (continuation.isActive) {
      continuation.resume(Result.success(value))
    }
  }
}
