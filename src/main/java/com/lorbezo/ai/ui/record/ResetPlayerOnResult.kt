/*
 * Ignores the result intent and always resets the player and PAG.
 */
package com.lorbezo.ai.ui.record

import android.content.Intent

internal fun RecordFinishActivity.resetPlayerOnResult(@Suppress("UNUSED_PARAMETER") result: Intent?) {
    resetPlayerAndPAG()
}
