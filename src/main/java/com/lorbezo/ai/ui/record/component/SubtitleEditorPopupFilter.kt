/*
 * Predicate over lists of long ranges that rejects every input by returning false.
 */
package com.lorbezo.ai.ui.record.component

import kotlin.ranges.LongRange

private object SubtitleEditorPopupFilter : (List<LongRange>) -> Boolean {
    override fun invoke(range: List<LongRange>): Boolean = false
}
