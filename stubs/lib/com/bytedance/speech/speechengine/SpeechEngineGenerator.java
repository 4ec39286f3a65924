/*
 * Stand-in for ByteDance's SpeechEngine SDK entry point (com.bytedance.speechengine:speechengine_tob,
 * served only by ByteDance's own repository, with native code): hands out SpeechEngine stand-ins.
 */
package com.bytedance.speech.speechengine;

import android.app.Application;
import android.content.Context;

public final class SpeechEngineGenerator {
    private static volatile Context appContext;

    private SpeechEngineGenerator() {}

    /** Keeps the application context for the engines made afterwards. */
    public static boolean PrepareEnvironment(Context context, Application application) {
        appContext = application != null ? application : context.getApplicationContext();
        return true;
    }

    /** A new engine on every call, as the caller destroys and rebuilds it per session. */
    public static SpeechEngine getInstance() {
        return new SpeechEngine(appContext);
    }
}
