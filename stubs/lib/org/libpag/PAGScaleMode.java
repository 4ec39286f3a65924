/*
 * Stand-in for libpag's PAGScaleMode (libpag is a native renderer whose .so files cannot load on a
 * host JVM): the scale mode values, and the plain arithmetic that fits content into an area.
 */
package org.libpag;

import android.graphics.Matrix;

public final class PAGScaleMode {
    // 0 (none: drawn as is) and 2 (letterbox: all of it visible) are accepted as plain ints.
    public static final int Stretch = 1;
    public static final int Zoom = 3;
    static final int LetterBox = 2;

    private PAGScaleMode() {
    }

    /**
     * Maps a contentW x contentH area into targetW x targetH. Alignment says where the content
     * sits when it is cropped or leaves room: 0 centre, 1 left, 2 right, 3 top, 4 bottom,
     * 5 top-left, 6 top-right, 7 bottom-left, 8 bottom-right. Any empty size gives identity.
     */
    static Matrix fit(int mode, int alignment, float contentW, float contentH, float targetW, float targetH) {
        Matrix matrix = new Matrix();
        if (mode == 0 || contentW <= 0 || contentH <= 0 || targetW <= 0 || targetH <= 0) return matrix;
        float sx = targetW / contentW;
        float sy = targetH / contentH;
        if (mode == Zoom) sx = sy = Math.max(sx, sy);
        else if (mode != Stretch) sx = sy = Math.min(sx, sy);
        float h = alignment == 1 || alignment == 5 || alignment == 7 ? 0f
                : alignment == 2 || alignment == 6 || alignment == 8 ? 1f : 0.5f;
        float v = alignment == 3 || alignment == 5 || alignment == 6 ? 0f
                : alignment == 4 || alignment == 7 || alignment == 8 ? 1f : 0.5f;
        matrix.setScale(sx, sy);
        matrix.postTranslate((targetW - contentW * sx) * h, (targetH - contentH * sy) * v);
        return matrix;
    }
}
