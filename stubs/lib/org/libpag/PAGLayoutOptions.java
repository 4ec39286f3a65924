/*
 * Stand-in for libpag's PAGLayoutOptions (libpag is a native renderer whose .so files cannot load
 * on a host JVM): how PAGFile's display queries fit the file into a canvas.
 */
package org.libpag;

public class PAGLayoutOptions {
    /** A PAGScaleMode value, e.g. 3 (zoom: fill the canvas, crop what overflows). */
    public int contentMode = PAGScaleMode.LetterBox;
    /** 0 centre, 1 left, 2 right, 3 top, 4 bottom, 5 top-left, 6 top-right, 7 bottom-left, 8 bottom-right. */
    public int alignment = 0;
}
