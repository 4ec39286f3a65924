/*
 * Stand-in for AndroidAutoSize (not served by any registry here). The app does not adapt its
 * screen density in this build, so cancelling the adaptation leaves the resources as they are.
 */
package me.jessyan.autosize;

import android.content.res.Resources;

public final class AutoSizeCompat {
    private AutoSizeCompat() {}

    public static void cancelAdapt(Resources resources) {
        // The density was never changed, so there is nothing to restore.
    }
}
