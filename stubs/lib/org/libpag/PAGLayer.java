/*
 * Stand-in for libpag's PAGLayer (libpag is a native renderer whose .so files cannot load on a host
 * JVM): one layer of a composition with its name, type, editable index, area, matrix, visibility,
 * markers and time span (microseconds, relative to its parent). Nothing is drawn.
 */
package org.libpag;

import android.graphics.Matrix;
import android.graphics.RectF;

public class PAGLayer {
    public static final int LayerTypeImage = 5;
    static final int LayerTypeSolid = 2;
    static final int LayerTypeText = 3;
    static final int LayerTypePreCompose = 6;

    final int type;
    final String name;
    final int editableIndex;
    final RectF rect;
    final Matrix matrix = new Matrix();
    private final PAGMarker[] markers;
    long startTime;
    long duration;
    boolean visible = true;
    PAGComposition parent;

    PAGLayer(int type, String name, int editableIndex, RectF rect, long startTime, long duration, PAGMarker[] markers) {
        this.type = type;
        this.name = name;
        this.editableIndex = editableIndex;
        this.rect = rect;
        this.startTime = startTime;
        this.duration = duration;
        this.markers = markers;
    }

    public String layerName() {
        return name;
    }

    public int layerType() {
        return type;
    }

    /** -1 when the layer is not editable. */
    public int editableIndex() {
        return editableIndex;
    }

    public PAGMarker[] markers() {
        return markers.clone();
    }

    public Matrix matrix() {
        return new Matrix(matrix);
    }

    /** Null resets to identity. */
    public void setMatrix(Matrix matrix) {
        if (matrix == null) this.matrix.reset();
        else this.matrix.set(matrix);
    }

    /** The layer's area after its own matrix, in its parent's coordinates. */
    public RectF getBounds() {
        RectF bounds = new RectF(rect);
        matrix.mapRect(bounds);
        return bounds;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long time) {
        startTime = time;
    }

    public long duration() {
        return duration;
    }

    /** Maps a time on the layer's own span (0 at its start) to a time in its content. */
    long contentTime(long localTime) {
        return localTime;
    }
}
