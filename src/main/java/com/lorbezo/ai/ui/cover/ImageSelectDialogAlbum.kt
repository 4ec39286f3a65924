/*
 * Forwards each invocation to the album-selection callback given at construction.
 */
package com.lorbezo.ai.ui.cover

internal class ImageSelectDialogAlbum(
    private val onSelectFromAlbum: () -> Unit
) : Function0<Unit> {
    override fun invoke() {
        onSelectFromAlbum()
    }
}
