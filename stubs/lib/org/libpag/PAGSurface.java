/*
 * Stand-in for libpag's PAGSurface (libpag is a native renderer whose .so files cannot load on a
 * host JVM): an offscreen target that PAGPlayer "draws" into. Nothing is rendered, so copying its
 * pixels gives a fully transparent bitmap.
 */
package org.libpag;

import android.graphics.Bitmap;
import android.graphics.Color;

public class PAGSurface {
    private boolean released;

    private PAGSurface() {
    }

    /** Returns null for an empty size. */
    public static PAGSurface MakeOffscreen(int width, int height) {
        return width > 0 && height > 0 ? new PAGSurface() : null;
    }

    /** Nothing is ever drawn, so there is nothing to clear. */
    public void clearAll() {
    }

    /** Clears the bitmap to transparent; false when released or the bitmap can't be written. */
    public boolean copyPixelsTo(Bitmap bitmap) {
        if (released || bitmap == null || bitmap.isRecycled() || !bitmap.isMutable()) return false;
        bitmap.eraseColor(Color.TRANSPARENT);
        return true;
    }

    public void release() {
        released = true;
    }
}
