/*
 * Stand-in for libpag's PAGTextLayer (libpag is a native renderer whose .so files cannot load on a
 * host JVM): a text layer holding its text document as loaded and as last replaced.
 */
package org.libpag;

import android.graphics.RectF;

public class PAGTextLayer extends PAGLayer {
    private final PAGText original;
    PAGText text;

    PAGTextLayer(String name, int editableIndex, RectF rect, long startTime, long duration, PAGMarker[] markers, PAGText text) {
        super(LayerTypeText, name, editableIndex, rect, startTime, duration, markers);
        original = text;
        this.text = text.copy();
    }

    /** Keeps a copy of the document; null restores the text as loaded. */
    public void replaceText(PAGText text) {
        this.text = (text != null ? text : original).copy();
    }
}
