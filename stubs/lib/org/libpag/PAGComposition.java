/*
 * Stand-in for libpag's PAGComposition (libpag is a native renderer whose .so files cannot load on
 * a host JVM): an ordered list of layers (later ones on top) with a size; its duration is where its
 * last layer ends. Also works out where a layer sits at a given progress, for the display queries.
 */
package org.libpag;

import android.graphics.Matrix;
import android.graphics.RectF;

import java.util.ArrayList;

public class PAGComposition extends PAGLayer {
    final ArrayList<PAGLayer> children = new ArrayList<>();

    PAGComposition(int width, int height) {
        super(LayerTypePreCompose, "", -1, new RectF(0, 0, width, height), 0, 0, new PAGMarker[0]);
    }

    public static PAGComposition Make(int width, int height) {
        return new PAGComposition(width, height);
    }

    public int width() {
        return (int) rect.width();
    }

    public int height() {
        return (int) rect.height();
    }

    @Override
    public long duration() {
        long end = 0;
        for (PAGLayer layer : children) end = Math.max(end, layer.startTime + layer.duration());
        return end;
    }

    public int numChildren() {
        return children.size();
    }

    /** Null when the index is out of range. */
    public PAGLayer getLayerAt(int index) {
        return index >= 0 && index < children.size() ? children.get(index) : null;
    }

    /**
     * Moves the layer here from any previous parent. An index past the end appends. False for null
     * or for a layer that contains this composition.
     */
    public boolean addLayerAt(PAGLayer layer, int index) {
        if (layer == null) return false;
        for (PAGLayer node = this; node != null; node = node.parent) {
            if (node == layer) return false;
        }
        if (layer.parent != null) layer.parent.children.remove(layer);
        children.add(Math.max(0, Math.min(index, children.size())), layer);
        layer.parent = this;
        return true;
    }

    /** Searches nested compositions too; empty when none match. */
    public PAGLayer[] getLayersByName(String name) {
        ArrayList<PAGLayer> found = new ArrayList<>();
        collectByName(this, name, found);
        return found.toArray(new PAGLayer[0]);
    }

    private static void collectByName(PAGComposition composition, String name, ArrayList<PAGLayer> found) {
        for (PAGLayer layer : composition.children) {
            if (layer.name.equals(name)) found.add(layer);
            if (layer instanceof PAGComposition) collectByName((PAGComposition) layer, name, found);
        }
    }

    /**
     * The matrix from the layer's area to this composition's canvas at the given progress of this
     * composition, starting from displayMatrix (null for identity); null when the layer is not
     * inside this composition or is hidden or outside its time span then.
     */
    Matrix placement(PAGLayer layer, Matrix displayMatrix, double progress) {
        ArrayList<PAGLayer> chain = new ArrayList<>();
        for (PAGLayer node = layer; node != this; node = node.parent) {
            if (node == null) return null;
            chain.add(0, node);
        }
        if (!visible) return null;
        long duration = duration();
        long time = Math.round(Math.max(0, Math.min(1, progress)) * duration);
        time = contentTime(Math.max(0, Math.min(time, duration - 1)));
        Matrix matrix = displayMatrix != null ? new Matrix(displayMatrix) : new Matrix();
        for (PAGLayer node : chain) {
            long local = time - node.startTime;
            if (!node.visible || local < 0 || local >= node.duration()) return null;
            time = node.contentTime(local);
            matrix.preConcat(node.matrix);
        }
        return matrix;
    }

    /** The layer's area on the canvas (see placement); empty when it is not shown. */
    RectF boundsOf(PAGLayer layer, Matrix displayMatrix, double progress) {
        Matrix matrix = placement(layer, displayMatrix, progress);
        RectF bounds = new RectF();
        if (matrix != null) matrix.mapRect(bounds, layer.rect);
        return bounds;
    }
}
