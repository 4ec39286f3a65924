/*
 * Stand-in for libpag's PAGMarker (libpag is a native renderer whose .so files cannot load on a
 * host JVM): a layer marker as read from the stand-in file format, holding its comment text.
 */
package org.libpag;

public class PAGMarker {
    public final String mComment;

    PAGMarker(String comment) {
        mComment = comment;
    }
}
