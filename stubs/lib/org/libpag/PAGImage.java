/*
 * Stand-in for libpag's PAGImage (libpag is a native renderer whose .so files cannot load on a host
 * JVM): a replacement picture for an image layer. Only its validity is checked; nothing is drawn.
 */
package org.libpag;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;

public class PAGImage {
    int scaleMode = PAGScaleMode.LetterBox;

    PAGImage() {
    }

    /** Returns null for a missing or recycled bitmap. */
    public static PAGImage FromBitmap(Bitmap bitmap) {
        return bitmap == null || bitmap.isRecycled() ? null : new PAGImage();
    }

    /** Returns null when the path is not a file that decodes as a picture. */
    public static PAGImage FromPath(String path) {
        if (path == null || !new File(path).isFile()) return null;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        return options.outWidth > 0 && options.outHeight > 0 ? new PAGImage() : null;
    }

    /** How the picture fills its layer, a PAGScaleMode value. */
    public void setScaleMode(int mode) {
        scaleMode = mode;
    }
}
