/*
 * Completes a suspended task-info wait with a failure whose exception message is the received
 * error text.
 */
package com.lorbezo.ai.ui.record

import com.lorbezo.ai.util.digitalhuman.DigitalHumanTaskInfoResponse
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation

internal class DigitalHumanTaskErrorResumer(
  private val continuation: CancellableContinuation<Result<DigitalHumanTaskInfoResponse>>,
) : (String) -> Unit {

  override fun invoke(value: String) {
    // Inactive continuations are skipped, so a late or repeated callback after cancellation or an
    // earlier resume does nothing.
    if (continuation.isActive) {
      continuation.resume(Result.failure(RuntimeException(value)))
    }
  }
}
