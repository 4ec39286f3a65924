/*
 * Stand-in for libpag's PAGFont (libpag is a native renderer whose .so files cannot load on a host
 * JVM): registering a font only checks that the font asset can be opened; nothing is rendered.
 */
package org.libpag;

import android.content.res.AssetManager;

import java.io.IOException;

public class PAGFont {
    private PAGFont() {
    }

    /** Returns null when the asset cannot be opened. */
    public static PAGFont RegisterFont(AssetManager manager, String path) {
        if (manager == null || path == null) return null;
        try {
            manager.open(path).close();
            return new PAGFont();
        } catch (IOException e) {
            return null;
        }
    }
}
