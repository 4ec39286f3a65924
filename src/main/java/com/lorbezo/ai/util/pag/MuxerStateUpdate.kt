/*
 * Lets a callee report muxer state back to its caller by writing into shared Ref holders: the
 * started flag and the video and audio track indexes.
 */
package com.lorbezo.ai.util.pag

import kotlin.jvm.internal.Ref

internal class MuxerStateUpdate(
    private val muxerStarted: Ref.BooleanRef,
    private val videoTrackIndex: Ref.IntRef,
    private val audioTrackIndexOut: Ref.IntRef
) : Function3<Boolean, Int, Int, Unit> {
    /**
     * All three holders are overwritten on every call, so later calls replace earlier values.
     */
    override fun invoke(started: Boolean, videoIndex: Int, audioIndex: Int) {
        muxerStarted.element = started
        videoTrackIndex.element = videoIndex
        audioTrackIndexOut.element = audioIndex
    }
}
