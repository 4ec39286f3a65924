/*
 * Stand-in for libpag's PAGImageLayer (libpag is a native renderer whose .so files cannot load on a
 * host JVM): an image layer holding its own picture bytes (from the file), its replacement image
 * and its time-ranged replacements.
 */
package org.libpag;

import android.graphics.RectF;

import java.nio.ByteBuffer;
import java.util.ArrayList;

public class PAGImageLayer extends PAGLayer {
    private final byte[] imageBytes;
    PAGImage image;
    final ArrayList<Replacement> replacements = new ArrayList<>();

    PAGImageLayer(String name, int editableIndex, RectF rect, long startTime, long duration, PAGMarker[] markers, byte[] imageBytes) {
        super(LayerTypeImage, name, editableIndex, rect, startTime, duration, markers);
        this.imageBytes = imageBytes;
    }

    /** The layer's own encoded picture, read-only; null when the file has none. */
    public ByteBuffer imageBytes() {
        return imageBytes == null ? null : ByteBuffer.wrap(imageBytes).asReadOnlyBuffer();
    }

    /** An image shown over part of the layer's time, in microseconds of the layer. */
    static final class Replacement {
        final PAGImage image;
        final long startTime;
        final long duration;

        Replacement(PAGImage image, long startTime, long duration) {
            this.image = image;
            this.startTime = startTime;
            this.duration = duration;
        }
    }
}
