/*
 * Stores the muxer started flag and both track indexes into Ref holders shared with the caller, so
 * values set inside a callback are seen outside it.
 */
package com.lorbezo.ai.util.pag

import kotlin.jvm.internal.Ref

private class MuxerStateUpdateAlt(
    private val muxerStarted: Ref.BooleanRef,
    private val videoTrackIndex: Ref.IntRef,
    private val audioTrackIndexOut: Ref.IntRef
) : Function3<Boolean, Int, Int, Unit> {
    override fun invoke(started: Boolean, videoIndex: Int, audioIndex: Int) {
        muxerStarted.element = started
        videoTrackIndex.element = videoIndex
        audioTrackIndexOut.element = audioIndex
    }
}
