/*
 * Start and end of a layer in microseconds; durationUs is end minus start.
 */
package com.lorbezo.ai.util.pag

internal data class PagLayerWindow(
    val startUs: Long,
    val endUs: Long,
) {
    val durationUs: Long
        get() = endUs - startUs
}
