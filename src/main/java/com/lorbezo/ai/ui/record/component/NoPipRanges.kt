/*
 * Picture-in-picture check that answers false for any ranges, so the confirm dialog is skipped.
 */
package com.lorbezo.ai.ui.record.component

internal object NoPipRanges : (List<LongRange>) -> Boolean { override fun invoke(p1: List<LongRange>) = false }
