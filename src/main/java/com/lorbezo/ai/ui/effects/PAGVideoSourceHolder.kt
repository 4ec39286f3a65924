/*
 * Wraps a PAGVideoSource so callers can release it through AutoCloseable, for example with use.
 * The private constructor makes create the only entry point, and create throws
 * IllegalArgumentException when MakeFromFile returns null for the given path.
 */
package com.lorbezo.ai.ui.effects

import org.libpag.PAGVideoSource

/**
 * Owns a [PAGVideoSource] and releases it on [close].
 */
internal class PAGVideoSourceHolder private constructor(
    val source: PAGVideoSource
) : AutoCloseable {

    override fun close() {
        source.release()
    }

    companion object {
        fun create(videoPath: String): PAGVideoSourceHolder {
            return PAGVideoSourceHolder(
                PAGVideoSource.MakeFromFile(videoPath)
                    ?: throw IllegalArgumentException("无法创建 PAGVideoSource: $videoPath")
            )
        }
    }
}
