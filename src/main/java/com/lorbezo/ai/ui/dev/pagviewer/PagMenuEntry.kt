/*
 * Pairs a menu item's index, title and summary with an Activity class.
 */
package com.lorbezo.ai.ui.dev.pagviewer

import android.app.Activity

internal data class PagMenuEntry(
    val index: String,
    val title: String,
    val summary: String,
    val target: Class<out Activity>,
)
