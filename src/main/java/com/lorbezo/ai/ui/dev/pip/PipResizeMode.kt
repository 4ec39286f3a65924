/*
 * Two ways of scaling video into its frame: whole, or filling.
 */
package com.lorbezo.ai.ui.dev.pip

internal enum class PipResizeMode {
    FIT,
    COVER
}
