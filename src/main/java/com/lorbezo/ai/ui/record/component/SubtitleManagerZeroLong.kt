/*
 * Function object taking no arguments that always returns zero as a Long.
 */
package com.lorbezo.ai.ui.record.component

private object SubtitleManagerZeroLong : () -> Long {
    override fun invoke(): Long = 0L
}
