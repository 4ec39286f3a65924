/*
 * Click handler that calls onStopPlay if isPlaying was true when it was built, otherwise onPlay.
 */
package com.lorbezo.ai.ui.dev

internal class ModeCardPlayToggle(
    private val isPlaying: Boolean,
    private val onStopPlay: () -> Unit,
    private val onPlay: () -> Unit,
) : () -> Unit {
    /**
     * The flag is fixed at construction, so a new instance is needed after playback starts or
     * stops.
     */
    override fun invoke() {
        if (isPlaying) onStopPlay() else onPlay()
    }
}
