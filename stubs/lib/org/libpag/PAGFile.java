/*
 * Stand-in for libpag's PAGFile. libpag is a native renderer whose .so files cannot load on a host
 * JVM, so instead of a .pag binary this class loads a small JSON text of its own, keeps the layers,
 * texts, images and times it describes, lets callers edit and query them, and draws nothing.
 *
 * Format (UTF-8 JSON, times in microseconds, sizes in pixels):
 *   {"width": 720, "height": 1280, "duration": 3000000, "frameRate": 30, "timeStretchMode": 1,
 *    "layers": [{"name": "title", "type": "text", "editableIndex": 0, "text": "Hello",
 *                "fillColor": "#FFFFFF", "startTime": 0, "duration": 2000000,
 *                "x": 0, "y": 900, "width": 720, "height": 200, "markers": [{"comment": "{}"}]},
 *               {"name": "photo", "type": "image", "editableIndex": 0, "image": "<base64 png>"},
 *               {"name": "bg", "type": "solid"}]}
 * width, height and duration (all > 0) are required; frameRate defaults to 30 and timeStretchMode
 * to 1 (0 none, 1 scale, 2 repeat, 3 repeat inverted). Layer "type" is text, image or solid, listed
 * bottom to top. Optional: name (""), editableIndex (-1, not editable), startTime (0), duration
 * (rest of the file), area x/y/width/height (whole file), markers, text (""), fillColor ("#RRGGBB"
 * or "#AARRGGBB", white), image (base64 of the image layer's own picture). Anything else, such as
 * a real .pag, fails to load.
 */
package org.libpag;

import android.content.res.AssetManager;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.RectF;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.TreeSet;

public class PAGFile extends PAGComposition {
    private final double frameRate;
    private long contentDuration;
    private long shownDuration = -1;
    private int timeStretchMode;

    private PAGFile(int width, int height, long duration, double frameRate, int timeStretchMode) {
        super(width, height);
        contentDuration = duration;
        this.frameRate = frameRate;
        this.timeStretchMode = timeStretchMode;
    }

    /** Null when the asset is missing or not in the stand-in format. */
    public static PAGFile Load(AssetManager manager, String path) {
        if (manager == null || path == null) return null;
        try (InputStream in = manager.open(path)) {
            return Load(readAll(in));
        } catch (IOException e) {
            return null;
        }
    }

    /** Null when the file is missing or not in the stand-in format. */
    public static PAGFile Load(String path) {
        if (path == null) return null;
        try (InputStream in = new FileInputStream(path)) {
            return Load(readAll(in));
        } catch (IOException e) {
            return null;
        }
    }

    /** Null when the bytes are not in the stand-in format. */
    public static PAGFile Load(byte[] bytes) {
        if (bytes == null) return null;
        try {
            return parse(new JSONObject(new String(bytes, StandardCharsets.UTF_8)));
        } catch (JSONException | IllegalArgumentException e) {
            return null;
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) >= 0; ) out.write(buffer, 0, n);
        return out.toByteArray();
    }

    private static PAGFile parse(JSONObject json) throws JSONException {
        int width = json.getInt("width");
        int height = json.getInt("height");
        long duration = json.getLong("duration");
        double frameRate = json.optDouble("frameRate", 30);
        if (width <= 0 || height <= 0 || duration <= 0 || !(frameRate > 0)) return null;
        PAGFile file = new PAGFile(width, height, duration, frameRate, json.optInt("timeStretchMode", 1));
        JSONArray layers = json.optJSONArray("layers");
        for (int i = 0; layers != null && i < layers.length(); i++) {
            file.addLayerAt(parseLayer(layers.getJSONObject(i), file), i);
        }
        return file;
    }

    private static PAGLayer parseLayer(JSONObject json, PAGFile file) throws JSONException {
        String name = json.optString("name", "");
        int editableIndex = json.optInt("editableIndex", -1);
        long startTime = json.optLong("startTime", 0);
        long duration = json.optLong("duration", Math.max(0, file.contentDuration - startTime));
        float x = (float) json.optDouble("x", 0);
        float y = (float) json.optDouble("y", 0);
        RectF rect = new RectF(x, y, x + (float) json.optDouble("width", file.width()),
                y + (float) json.optDouble("height", file.height()));
        JSONArray list = json.optJSONArray("markers");
        PAGMarker[] markers = new PAGMarker[list == null ? 0 : list.length()];
        for (int i = 0; i < markers.length; i++) markers[i] = new PAGMarker(list.getJSONObject(i).optString("comment", ""));
        String type = json.getString("type");
        switch (type) {
            case "text":
                int fill = json.has("fillColor") ? Color.parseColor(json.getString("fillColor")) : Color.WHITE;
                PAGText text = new PAGText(json.optString("text", ""), fill);
                return new PAGTextLayer(name, editableIndex, rect, startTime, duration, markers, text);
            case "image":
                byte[] image = json.has("image") ? Base64.getDecoder().decode(json.getString("image")) : null;
                return new PAGImageLayer(name, editableIndex, rect, startTime, duration, markers, image);
            case "solid":
                return new PAGLayer(LayerTypeSolid, name, editableIndex, rect, startTime, duration, markers);
            default:
                throw new JSONException("unknown layer type: " + type);
        }
    }

    public double frameRate() {
        return frameRate;
    }

    /** The shown duration: as set, or else the file's own. */
    @Override
    public long duration() {
        return shownDuration >= 0 ? shownDuration : contentDuration;
    }

    public long getDuration() {
        return duration();
    }

    /** Shows the file's content over this many microseconds, as the time stretch mode says. */
    public void setDuration(long duration) {
        shownDuration = Math.max(0, duration);
    }

    public int getTimeStretchMode() {
        return timeStretchMode;
    }

    /** 0 none (content plays once at its own speed), 1 scale, 2 repeat, 3 repeat inverted. */
    public void setTimeStretchMode(int mode) {
        timeStretchMode = mode;
    }

    @Override
    long contentTime(long localTime) {
        long shown = duration();
        switch (timeStretchMode) {
            case 1:
                return shown > 0 ? (long) ((double) localTime * contentDuration / shown) : 0;
            case 2:
                return contentDuration > 0 ? localTime % contentDuration : 0;
            case 3:
                if (contentDuration <= 0) return 0;
                long rest = localTime % contentDuration;
                return (localTime / contentDuration) % 2 == 0 ? rest : contentDuration - 1 - rest;
            default:
                return localTime;
        }
    }

    /** Editable indices of this file's layers of the given type, ascending. */
    public int[] getEditableIndices(int layerType) {
        TreeSet<Integer> indices = new TreeSet<>();
        for (PAGLayer layer : children) {
            if (layer.type == layerType && layer.editableIndex >= 0) indices.add(layer.editableIndex);
        }
        int[] result = new int[indices.size()];
        int i = 0;
        for (int index : indices) result[i++] = index;
        return result;
    }

    public PAGLayer[] getLayersByEditableIndex(int editableIndex, int layerType) {
        return editableLayers(layerType, editableIndex).toArray(new PAGLayer[0]);
    }

    private ArrayList<PAGLayer> editableLayers(int layerType, int editableIndex) {
        ArrayList<PAGLayer> found = new ArrayList<>();
        for (PAGLayer layer : children) {
            if (editableIndex >= 0 && layer.type == layerType && layer.editableIndex == editableIndex) found.add(layer);
        }
        return found;
    }

    /** One past the highest editable text index. */
    public int numTexts() {
        return editableCount(LayerTypeText);
    }

    /** One past the highest editable image index. */
    public int numImages() {
        return editableCount(LayerTypeImage);
    }

    private int editableCount(int layerType) {
        int count = 0;
        for (PAGLayer layer : children) {
            if (layer.type == layerType) count = Math.max(count, layer.editableIndex + 1);
        }
        return count;
    }

    /** A copy of the current text of the first text layer with this index; null when there is none. */
    public PAGText getTextData(int editableIndex) {
        for (PAGLayer layer : editableLayers(LayerTypeText, editableIndex)) {
            if (layer instanceof PAGTextLayer) return ((PAGTextLayer) layer).text.copy();
        }
        return null;
    }

    /** Sets the text of every text layer with this index; null restores the loaded text. */
    public void replaceText(int editableIndex, PAGText text) {
        for (PAGLayer layer : editableLayers(LayerTypeText, editableIndex)) {
            if (layer instanceof PAGTextLayer) ((PAGTextLayer) layer).replaceText(text);
        }
    }

    /** Sets the image of every image layer with this index; null restores the layer's own. */
    public void replaceImage(int editableIndex, PAGImage image) {
        for (PAGLayer layer : editableLayers(LayerTypeImage, editableIndex)) {
            if (layer instanceof PAGImageLayer) ((PAGImageLayer) layer).image = image;
        }
    }

    /**
     * Shows image over the image layers with this index from startTime for duration (microseconds
     * of the layer). False for no image, a bad range or no such layer.
     */
    public boolean addImageReplacement(int editableIndex, PAGImage image, long startTime, long duration) {
        ArrayList<PAGLayer> layers = editableLayers(LayerTypeImage, editableIndex);
        if (image == null || startTime < 0 || duration <= 0 || layers.isEmpty()) return false;
        for (PAGLayer layer : layers) {
            ((PAGImageLayer) layer).replacements.add(new PAGImageLayer.Replacement(image, startTime, duration));
        }
        return true;
    }

    public void clearImageReplacements(int editableIndex) {
        for (PAGLayer layer : editableLayers(LayerTypeImage, editableIndex)) {
            ((PAGImageLayer) layer).replacements.clear();
        }
    }

    /** Shortens the image layers with this index to at most duration; true when any got shorter. */
    public boolean trimEditableImageLayerDuration(int editableIndex, long duration) {
        if (duration <= 0) return false;
        boolean trimmed = false;
        for (PAGLayer layer : editableLayers(LayerTypeImage, editableIndex)) {
            if (layer.duration > duration) {
                layer.duration = duration;
                trimmed = true;
            }
        }
        return trimmed;
    }

    /**
     * Cuts [startTime, startTime + duration) out of the file's own timeline: layers inside it are
     * removed, layers across it are shortened, later layers move earlier, and the file (and any
     * duration set on it) gets shorter by the part cut. False for a range outside the file.
     */
    public boolean removeTimeRange(long startTime, long duration) {
        if (startTime < 0 || duration <= 0 || startTime >= contentDuration) return false;
        long end = Math.min(startTime + duration, contentDuration);
        long cut = end - startTime;
        for (PAGLayer layer : new ArrayList<>(children)) {
            long layerStart = layer.startTime;
            long layerEnd = layerStart + layer.duration;
            if (layerEnd <= startTime) continue;
            if (layerStart >= end) {
                layer.startTime -= cut;
                continue;
            }
            long overlap = Math.min(layerEnd, end) - Math.max(layerStart, startTime);
            layer.duration -= overlap;
            layer.startTime = Math.min(layerStart, startTime);
            if (layer.duration <= 0) {
                children.remove(layer);
                layer.parent = null;
            }
        }
        contentDuration -= cut;
        if (shownDuration >= 0) shownDuration = Math.max(0, shownDuration - cut);
        return true;
    }

    /**
     * A copy of the text layer's current document, as read at progress of this file; null when the
     * layer is not in this file, or when onlyIfShown is set and the layer is not shown then.
     */
    public PAGText getTextStylePreset(PAGTextLayer layer, double progress, boolean onlyIfShown) {
        if (layer == null) return null;
        PAGLayer node = layer;
        while (node != null && node != this) node = node.parent;
        if (node == null || onlyIfShown && placement(layer, null, progress) == null) return null;
        return layer.text.copy();
    }

    /** The matrix that fits this file into a width x height canvas as the options say. */
    public Matrix getDisplayMatrix(int width, int height, PAGLayoutOptions options) {
        PAGLayoutOptions layout = options != null ? options : new PAGLayoutOptions();
        return PAGScaleMode.fit(layout.contentMode, layout.alignment, width(), height(), width, height);
    }

    /** The area the whole file covers on that canvas (larger than it when cropped). */
    public RectF getDisplayBounds(int width, int height, PAGLayoutOptions options) {
        RectF bounds = new RectF();
        getDisplayMatrix(width, height, options).mapRect(bounds, rect);
        return bounds;
    }

    /** The layer's area under displayMatrix at progress of this file; empty when it is not shown. */
    public RectF getLayerDisplayBounds(PAGLayer layer, Matrix displayMatrix, double progress) {
        return boundsOf(layer, displayMatrix, progress);
    }

    /** Areas of the shown text layers with this index; empty when none is shown. */
    public RectF[] getEditableTextDisplayBounds(int editableIndex, Matrix displayMatrix, double progress) {
        return editableBounds(LayerTypeText, editableIndex, displayMatrix, progress);
    }

    /** Areas of the shown image layers with this index; empty when none is shown. */
    public RectF[] getEditableImageDisplayBounds(int editableIndex, Matrix displayMatrix, double progress) {
        return editableBounds(LayerTypeImage, editableIndex, displayMatrix, progress);
    }

    private RectF[] editableBounds(int layerType, int editableIndex, Matrix displayMatrix, double progress) {
        ArrayList<RectF> found = new ArrayList<>();
        for (PAGLayer layer : editableLayers(layerType, editableIndex)) {
            RectF bounds = boundsOf(layer, displayMatrix, progress);
            if (!bounds.isEmpty()) found.add(bounds);
        }
        return found.toArray(new RectF[0]);
    }
}
