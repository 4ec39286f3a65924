/*
 * Stand-in for libpag's PAGVideoSource (libpag is a native renderer whose .so files cannot load on
 * a host JVM): a handle on a video file that PAGMovie can share; no video is decoded.
 */
package org.libpag;

import java.io.File;

public class PAGVideoSource {
    boolean released;

    private PAGVideoSource() {
    }

    /** Returns null when the path is not an existing file. */
    public static PAGVideoSource MakeFromFile(String path) {
        return path != null && new File(path).isFile() ? new PAGVideoSource() : null;
    }

    public void release() {
        released = true;
    }
}
