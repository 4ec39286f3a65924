/*
 * Swaps a null or blank string for a lazily computed default.
 */
package com.lorbezo.ai.ui.digital.speach

private fun String?.ifNullOrBlank(defaultValue: () -> String): String {
    return if (this.isNullOrBlank()) defaultValue() else this
}
