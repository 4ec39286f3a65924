/*
 * Stand-in for GPUPixel (see GPUPixel): the view a chain ends in. A plain View (no GL) that draws
 * the latest frame it was handed, scaled by the fill mode and mirrored when asked.
 */
package com.evnenex.gpupixel;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import java.nio.ByteBuffer;

public class GPUPixelView extends View implements GPUPixelTarget {
    /** Fill modes: stretch to the view, fit inside it, or fill it and crop. */
    public static final int FILL_MODE_STRETCH = 0;
    public static final int FILL_MODE_PRESERVE_ASPECT_RATIO = 1;
    public static final int FILL_MODE_PRESERVE_ASPECT_RATIO_AND_FILL = 2;

    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final RectF dst = new RectF();
    private volatile Bitmap frame;
    private int fillMode = FILL_MODE_PRESERVE_ASPECT_RATIO;
    private boolean mirror;

    public GPUPixelView(Context context) {
        super(context);
    }

    public GPUPixelView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setFillMode(int fillMode) {
        this.fillMode = fillMode;
        postInvalidate();
    }

    public void setMirror(boolean mirror) {
        this.mirror = mirror;
        postInvalidate();
    }

    @Override
    public void onFrame(byte[] rgba, int width, int height, long timestampNs) {
        Bitmap next = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // ARGB_8888 bitmaps keep their pixels as R, G, B, A bytes, the frame's own order.
        next.copyPixelsFromBuffer(ByteBuffer.wrap(rgba, 0, width * height * 4));
        frame = next;
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Bitmap bitmap = frame;
        if (bitmap == null) return;
        float vw = getWidth();
        float vh = getHeight();
        float bw = bitmap.getWidth();
        float bh = bitmap.getHeight();
        if (fillMode == FILL_MODE_STRETCH) {
            dst.set(0, 0, vw, vh);
        } else {
            float scale = fillMode == FILL_MODE_PRESERVE_ASPECT_RATIO_AND_FILL
                    ? Math.max(vw / bw, vh / bh) : Math.min(vw / bw, vh / bh);
            float w = bw * scale;
            float h = bh * scale;
            dst.set((vw - w) / 2, (vh - h) / 2, (vw + w) / 2, (vh + h) / 2);
        }
        int save = canvas.save();
        if (mirror) canvas.scale(-1, 1, vw / 2, vh / 2);
        canvas.drawBitmap(bitmap, null, dst, paint);
        canvas.restoreToCount(save);
    }
}
