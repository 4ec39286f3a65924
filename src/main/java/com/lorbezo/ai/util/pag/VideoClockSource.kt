/*
 * Which clock a frame time comes from; UNDECIDED until locking.
 */
package com.lorbezo.ai.util.pag

enum class VideoClockSource {
    UNDECIDED,
    DECODER,
    SURFACE
}
