/*
 * Stand-in for libpag's PAGMovie (libpag is a native renderer whose .so files cannot load on a host
 * JVM): a video clip used as an image replacement. Arguments are checked; no video is decoded.
 */
package org.libpag;

import java.io.File;

public class PAGMovie extends PAGImage {
    private PAGMovie() {
    }

    /** The whole file; returns null when the path is not an existing file. */
    public static PAGMovie MakeFromFile(String path) {
        return path != null && new File(path).isFile() ? new PAGMovie() : null;
    }

    /** A clip of the file, times in microseconds; returns null for a missing file or a bad range. */
    public static PAGMovie MakeFromFile(String path, long startTime, long duration, float speed, float volume) {
        return validClip(startTime, duration, speed, volume) ? MakeFromFile(path) : null;
    }

    /** A clip of a shared source; returns null for a released source or a bad range. */
    public static PAGMovie MakeFromSource(PAGVideoSource source, long startTime, long duration, float speed, float volume) {
        return source != null && !source.released && validClip(startTime, duration, speed, volume) ? new PAGMovie() : null;
    }

    private static boolean validClip(long startTime, long duration, float speed, float volume) {
        return startTime >= 0 && duration > 0 && speed > 0 && volume >= 0;
    }
}
