/*
 * Stand-in for FFmpegKit (retired; no registry serves it). A content Uri is handed to ffmpeg as a
 * "saf:N" parameter; FFmpegKit replaces it by a temporary file, copied from the Uri before a run
 * ("r") or into it afterwards ("w").
 */
package com.arthenica.ffmpegkit;

import android.content.Context;
import android.net.Uri;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public final class FFmpegKitConfig {
    static final class SafEntry {
        final Context context;
        final Uri uri;
        final String mode;

        SafEntry(Context context, Uri uri, String mode) {
            this.context = context.getApplicationContext();
            this.uri = uri;
            this.mode = mode;
        }
    }

    static final Map<Integer, SafEntry> SAF = new ConcurrentHashMap<>();
    private static final AtomicInteger NEXT_ID = new AtomicInteger(1);

    private FFmpegKitConfig() {}

    public static String getSafParameter(Context context, Uri uri, String openMode) {
        if ("file".equals(uri.getScheme())) return uri.getPath();
        int id = NEXT_ID.getAndIncrement();
        SAF.put(id, new SafEntry(context, uri, openMode));
        return "saf:" + id;
    }
}
