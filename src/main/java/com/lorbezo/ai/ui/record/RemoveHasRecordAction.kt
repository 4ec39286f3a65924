/*
 * Forwards removal of the given logId, with the current tab status, to the view model.
 */
package com.lorbezo.ai.ui.record

internal class RemoveHasRecordAction(
  private val fragment: MyProductFragment,
  private val targetLogId: Int,
) {

  suspend operator fun invoke() {
    fragment.productViewModel.removeHasRecord(targetLogId, fragment.selectStatus)
  }
}
