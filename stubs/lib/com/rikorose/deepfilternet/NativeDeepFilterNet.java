/*
 * Stand-in for DeepFilterNet's NativeDeepFilterNet (the Android noise filter whose real work is a
 * native ONNX model). It loads the model the way the library does, through the noise_filter
 * module's readDeepFilterModel (raw deep_filter_mobile_model, a .tar.gz), on a background thread,
 * and takes the hop size from the config.ini inside ([df] hop_size, samples per frame); the frame
 * length is that many PCM16 samples in bytes. processFrame leaves the audio as it is and reports 0
 * (no attenuation).
 */
package com.rikorose.deepfilternet;

import android.content.Context;
import android.util.Log;

import com.calmevo.noise_filter.ReadDeepFilterModelKt;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPInputStream;

import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;

public class NativeDeepFilterNet {
    private static final String TAG = "NativeDeepFilterNet";

    private final Object lock = new Object();
    private final List<Runnable> loadedCallbacks = new ArrayList<>();
    private volatile long frameLength = -1L;
    private volatile boolean loaded;
    private volatile boolean released;

    /** attenuationLimit (dB) caps the native model's attenuation; nothing is attenuated here. */
    public NativeDeepFilterNet(Context context, float attenuationLimit) {
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        Thread loader = new Thread(() -> loadModel(app), "DeepFilterNet-load");
        loader.setDaemon(true);
        loader.start();
    }

    private void loadModel(Context context) {
        try {
            byte[] model = BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE,
                    (scope, continuation) -> ReadDeepFilterModelKt.readDeepFilterModel(context, continuation));
            if (model == null) throw new IOException("model resource not readable");
            frameLength = readHopSize(model) * 2L;
        } catch (Exception e) {
            Log.e(TAG, "Error loading deep filter model", e);
            frameLength = -1L;
        }
        List<Runnable> callbacks;
        synchronized (lock) {
            loaded = true;
            callbacks = new ArrayList<>(loadedCallbacks);
            loadedCallbacks.clear();
        }
        for (Runnable r : callbacks) r.run();
    }

    /** The model archive: a gzip'd tar whose config.ini names [df] hop_size. */
    private static int readHopSize(byte[] model) throws IOException {
        byte[] tar = readAll(new GZIPInputStream(new ByteArrayInputStream(model)));
        int pos = 0;
        while (pos + 512 <= tar.length && tar[pos] != 0) {
            String name = cString(tar, pos, 100);
            long size = Long.parseLong(cString(tar, pos + 124, 12).trim(), 8);
            int data = pos + 512;
            if (name.equals("config.ini") || name.endsWith("/config.ini")) {
                String ini = new String(tar, data, (int) size, StandardCharsets.UTF_8);
                String section = "";
                for (String line : ini.split("\n")) {
                    line = line.trim();
                    if (line.startsWith("[") && line.endsWith("]")) {
                        section = line.substring(1, line.length() - 1).trim();
                    } else if (section.equals("df") && line.startsWith("hop_size")) {
                        int hop = Integer.parseInt(line.substring(line.indexOf('=') + 1).trim());
                        if (hop <= 0) throw new IOException("bad hop_size " + hop);
                        return hop;
                    }
                }
                throw new IOException("config.ini has no [df] hop_size");
            }
            pos = data + (int) ((size + 511) / 512 * 512);
        }
        throw new IOException("model has no config.ini");
    }

    private static String cString(byte[] b, int off, int max) {
        int end = off;
        while (end < off + max && b[end] != 0) end++;
        return new String(b, off, end - off, StandardCharsets.US_ASCII);
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        return out.toByteArray();
    }

    /** Runs the callback once the model has loaded (at once if it already has). */
    public void onModelLoaded(Runnable callback) {
        synchronized (lock) {
            if (!loaded) {
                loadedCallbacks.add(callback);
                return;
            }
        }
        callback.run();
    }

    /** Bytes per frame (PCM16), or -1 while the model is not loaded. */
    public long getFrameLength() {
        return released ? -1L : frameLength;
    }

    /** Processes one frame in place; returns the attenuation applied, in dB. */
    public float processFrame(ByteBuffer buffer) {
        if (released || frameLength <= 0) {
            throw new IllegalStateException("DeepFilterNet model not loaded");
        }
        return 0f;
    }

    public void release() {
        released = true;
    }
}
