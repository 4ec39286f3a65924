/*
 * Stand-in for libpag's PAGView (libpag is a native renderer whose .so files cannot load on a host
 * JVM): a plain View that plays a composition in time without drawing it. Progress follows the
 * uptime clock while playing; a finite run ends on the main Looper. It also reports where layers
 * are shown, using its matrix (or its scale mode fitted to the view size).
 */
package org.libpag;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;

public class PAGView extends View {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable finish = this::finishIfDone;
    private PAGComposition composition;
    private Matrix matrix;
    private int scaleMode = PAGScaleMode.LetterBox;
    private int repeatCount = 1;
    private double progress;
    private boolean playing;
    private double baseCycles;
    private long baseTime;

    public PAGView(Context context) {
        super(context);
    }

    public PAGView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PAGComposition getComposition() {
        return composition;
    }

    /** A different composition starts at progress 0 (and keeps playing if the view was). */
    public void setComposition(PAGComposition composition) {
        if (composition == this.composition) return;
        this.composition = composition;
        progress = 0;
        if (playing && (composition == null || composition.duration() <= 0)) {
            playing = false;
            handler.removeCallbacks(finish);
        } else if (playing) {
            restart();
        }
    }

    /** Number of plays; 0 or less loops until paused or stopped. */
    public void setRepeatCount(int count) {
        sync();
        repeatCount = Math.max(0, count);
        if (playing) restart();
    }

    /** Plays from the current progress, or from 0 when a finite run has ended. */
    public void play() {
        sync();
        if (playing || composition == null || composition.duration() <= 0) return;
        if (progress >= 1) progress = 0;
        playing = true;
        restart();
    }

    public void pause() {
        sync();
        if (!playing) return;
        playing = false;
        handler.removeCallbacks(finish);
    }

    /** Pauses and rewinds to 0. */
    public void stop() {
        pause();
        progress = 0;
    }

    public boolean isPlaying() {
        sync();
        return playing;
    }

    public double getProgress() {
        sync();
        return progress;
    }

    /** Clamped to 0..1; while playing, the run counts again from here. */
    public void setProgress(double progress) {
        this.progress = Math.max(0, Math.min(1, progress));
        if (playing) restart();
    }

    /** Nothing is drawn; true when there is a composition to show. */
    public boolean flush() {
        invalidate();
        return composition != null;
    }

    /** No frames are cached, so there is nothing to free. */
    public void freeCache() {
    }

    /** A PAGScaleMode value; drops any matrix set before. */
    public void setScaleMode(int mode) {
        scaleMode = mode;
        matrix = null;
    }

    /** Places the composition with this matrix instead of the scale mode; null goes back to it. */
    public void setMatrix(Matrix matrix) {
        this.matrix = matrix == null ? null : new Matrix(matrix);
    }

    /** Where the layer is shown in the view now; empty when it is not shown. */
    public RectF getBounds(PAGLayer layer) {
        if (composition == null || layer == null) return new RectF();
        return composition.boundsOf(layer, displayMatrix(), getProgress());
    }

    /** Shown non-composition layers that contain the point, topmost first. */
    public PAGLayer[] getLayersUnderPoint(float x, float y) {
        ArrayList<PAGLayer> found = new ArrayList<>();
        if (composition != null) collectUnder(composition, x, y, displayMatrix(), getProgress(), found);
        return found.toArray(new PAGLayer[0]);
    }

    private void collectUnder(PAGComposition parent, float x, float y, Matrix display, double at, ArrayList<PAGLayer> found) {
        for (int i = parent.numChildren() - 1; i >= 0; i--) {
            PAGLayer layer = parent.getLayerAt(i);
            if (layer instanceof PAGComposition) collectUnder((PAGComposition) layer, x, y, display, at, found);
            else if (composition.boundsOf(layer, display, at).contains(x, y)) found.add(layer);
        }
    }

    private Matrix displayMatrix() {
        if (matrix != null) return new Matrix(matrix);
        return PAGScaleMode.fit(scaleMode, 0, composition.width(), composition.height(), getWidth(), getHeight());
    }

    /** Counts the run from the current progress and schedules its end. */
    private void restart() {
        baseCycles = progress;
        baseTime = SystemClock.uptimeMillis();
        handler.removeCallbacks(finish);
        if (repeatCount > 0) {
            double remainingMs = (repeatCount - baseCycles) * composition.duration() / 1000.0;
            handler.postDelayed(finish, (long) Math.ceil(Math.max(0, remainingMs)));
        }
    }

    /** Brings progress up to the clock, ending a finite run that is over. */
    private void sync() {
        if (!playing) return;
        long duration = Math.max(1, composition.duration());
        double cycles = baseCycles + (SystemClock.uptimeMillis() - baseTime) * 1000.0 / duration;
        if (repeatCount > 0 && cycles >= repeatCount) {
            playing = false;
            progress = 1;
            handler.removeCallbacks(finish);
        } else {
            progress = cycles - Math.floor(cycles);
        }
    }

    private void finishIfDone() {
        sync();
        if (playing) {
            double remainingMs = (repeatCount - baseCycles) * composition.duration() / 1000.0
                    - (SystemClock.uptimeMillis() - baseTime);
            handler.postDelayed(finish, (long) Math.ceil(Math.max(1, remainingMs)));
        }
    }
}
