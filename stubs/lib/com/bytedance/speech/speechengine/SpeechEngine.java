/*
 * Stand-in for ByteDance's SpeechEngine (cloud speech recognition over Volcano's WebSocket
 * service, native code; not served by any registry). It takes the same options and directives,
 * records the microphone with AudioRecord, reports the volume, writes the recording as
 * <asr_rec_path>/rec_<reqid>.wav and delivers the messages the SDK sends: 1001 engine start (data:
 * the request id), 1600 volume, 1204 final result ({"result":{"text":...}}), 1002 engine stop, 1003
 * error. No cloud recogniser can be reached: the recording is checked for speech by its energy,
 * and only speech is handed to Debian's pocketsphinx_continuous when that is installed (English
 * model); silence, or no recogniser, gives an empty text.
 */
package com.bytedance.speech.speechengine;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class SpeechEngine {
    public interface SpeechListener {
        void onSpeechMessage(int type, byte[] data, int len);
    }

    static final int MESSAGE_TYPE_ENGINE_START = 1001;
    static final int MESSAGE_TYPE_ENGINE_STOP = 1002;
    static final int MESSAGE_TYPE_ENGINE_ERROR = 1003;
    static final int MESSAGE_TYPE_FINAL_RESULT = 1204;
    static final int MESSAGE_TYPE_VOLUME_LEVEL = 1600;

    static final int DIRECTIVE_START_ENGINE = 1000;
    static final int DIRECTIVE_FINISH_TALKING = 1100;
    static final int DIRECTIVE_UPDATE_ASR_HOTWORDS = 1610;
    static final int DIRECTIVE_SYNC_STOP_ENGINE = 2001;

    static final int ERR_NO_ERROR = 0;
    static final int ERR_NOT_CREATED = -1;
    static final int ERR_NOT_INITIALISED = -2;
    static final int ERR_BUSY = -3;
    static final int ERR_NOT_RUNNING = -4;
    static final int ERR_UNKNOWN_DIRECTIVE = -5;
    static final int ERR_RECORDER = -6;

    private static final int SAMPLE_RATE = 16000;
    /** A 20 ms frame counts as speech above this RMS (16-bit samples). */
    private static final double SPEECH_RMS = 500.0;
    /** Less than this much speech in a recording counts as none. */
    private static final int MIN_SPEECH_MS = 200;

    private final Context context;
    private final Map<String, Object> options = new ConcurrentHashMap<>();
    private volatile SpeechListener listener;
    private volatile String hotWords = "";
    private boolean created;
    private boolean initialised;
    private volatile Session session;

    SpeechEngine(Context context) {
        this.context = context;
    }

    public void createEngine() {
        created = true;
    }

    /** 0 once created with an engine name; the options are read again at every start. */
    public int initEngine() {
        if (!created) return ERR_NOT_CREATED;
        if (!(options.get("engine_name") instanceof String)) return ERR_NOT_INITIALISED;
        initialised = true;
        return ERR_NO_ERROR;
    }

    public void destroyEngine() {
        stopSession(true);
        listener = null;
        initialised = false;
        created = false;
    }

    public void setListener(SpeechListener listener) {
        this.listener = listener;
    }

    public void setOptionString(String key, String value) {
        if (value != null) options.put(key, value);
    }

    public void setOptionInt(String key, int value) {
        options.put(key, value);
    }

    public void setOptionBoolean(String key, boolean value) {
        options.put(key, value);
    }

    public int sendDirective(int directive, String data) {
        switch (directive) {
            case DIRECTIVE_START_ENGINE:
                if (!initialised) return ERR_NOT_INITIALISED;
                synchronized (this) {
                    if (session != null) return ERR_BUSY;
                    session = new Session();
                    session.start();
                }
                return ERR_NO_ERROR;
            case DIRECTIVE_FINISH_TALKING:
                Session running = session;
                if (running == null) return ERR_NOT_RUNNING;
                running.finishTalking = true;
                return ERR_NO_ERROR;
            case DIRECTIVE_SYNC_STOP_ENGINE:
                stopSession(false);
                return ERR_NO_ERROR;
            case DIRECTIVE_UPDATE_ASR_HOTWORDS:
                hotWords = data == null ? "" : data;
                return ERR_NO_ERROR;
            default:
                return ERR_UNKNOWN_DIRECTIVE;
        }
    }

    /** Cancels a running session and waits for it; unless silent, the engine stop is reported. */
    private void stopSession(boolean silent) {
        Session running = session;
        if (running == null) return;
        running.silent = silent;
        running.cancelled = true;
        try {
            running.join(2000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private String stringOption(String key) {
        Object value = options.get(key);
        return value instanceof String ? (String) value : "";
    }

    private int intOption(String key, int fallback) {
        Object value = options.get(key);
        return value instanceof Integer ? (Integer) value : fallback;
    }

    private boolean booleanOption(String key) {
        Object value = options.get(key);
        return value instanceof Boolean && (Boolean) value;
    }

    private final class Session extends Thread {
        volatile boolean finishTalking;
        volatile boolean cancelled;
        volatile boolean silent;
        private final String reqId = UUID.randomUUID().toString();

        Session() {
            super("SpeechEngine-asr");
            setDaemon(true);
        }

        @Override
        public void run() {
            try {
                deliver(MESSAGE_TYPE_ENGINE_START, reqId);
                byte[] pcm = record();
                if (pcm == null || cancelled) return;
                writeWav(pcm);
                deliver(MESSAGE_TYPE_FINAL_RESULT, finalResult(recognise(pcm), pcm.length));
            } finally {
                synchronized (SpeechEngine.this) {
                    if (session == this) session = null;
                }
                if (!silent) deliver(MESSAGE_TYPE_ENGINE_STOP, "");
            }
        }

        /** 16 kHz mono PCM until the caller finishes talking, or null after an error. */
        private byte[] record() {
            int minBuffer = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT);
            int frameBytes = SAMPLE_RATE / 50 * 2;
            AudioRecord recorder;
            try {
                recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
                        AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
                        Math.max(minBuffer, frameBytes * 4));
            } catch (RuntimeException e) {
                error("recorder unavailable: " + e.getMessage());
                return null;
            }
            if (recorder.getState() != AudioRecord.STATE_INITIALIZED) {
                recorder.release();
                error("recorder could not be initialised");
                return null;
            }
            int maxMs = intOption("vad_max_speech_duration", -1);
            boolean reportVolume = booleanOption("enable_get_volume");
            ByteArrayOutputStream pcm = new ByteArrayOutputStream();
            byte[] frame = new byte[frameBytes];
            long started = System.nanoTime();
            try {
                recorder.startRecording();
                while (!finishTalking && !cancelled) {
                    int read = recorder.read(frame, 0, frame.length);
                    if (read < 0) {
                        error("recorder read failed: " + read);
                        return null;
                    }
                    pcm.write(frame, 0, read);
                    if (reportVolume && read > 0) {
                        deliver(MESSAGE_TYPE_VOLUME_LEVEL, String.valueOf(volumeLevel(frame, read)));
                    }
                    long elapsedMs = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - started);
                    if (maxMs > 0 && elapsedMs >= maxMs) break;
                    // Keeps to real time when the recorder hands back data faster than it is spoken.
                    long recordedMs = pcm.size() / 2 * 1000L / SAMPLE_RATE;
                    if (recordedMs > elapsedMs) sleepQuietly(recordedMs - elapsedMs);
                }
            } catch (RuntimeException e) {
                error("recording failed: " + e.getMessage());
                return null;
            } finally {
                try {
                    recorder.stop();
                } catch (RuntimeException ignored) {
                    // not started
                }
                recorder.release();
            }
            return pcm.toByteArray();
        }

        private void error(String message) {
            JSONObject json = new JSONObject();
            try {
                json.put("err_code", ERR_RECORDER);
                json.put("err_msg", message);
            } catch (JSONException ignored) {
                // plain keys
            }
            deliver(MESSAGE_TYPE_ENGINE_ERROR, json.toString());
        }

        private void writeWav(byte[] pcm) {
            String dir = stringOption("asr_rec_path");
            if (dir.isEmpty()) return;
            try {
                writeWavFile(new File(dir, "rec_" + reqId + ".wav"), pcm);
            } catch (IOException ignored) {
                // the recording is only kept for debugging
            }
        }

        private String finalResult(String text, int pcmBytes) {
            JSONObject json = new JSONObject();
            try {
                json.put("reqid", reqId);
                json.put("audio_info", new JSONObject().put("duration", pcmBytes / 2 * 1000L / SAMPLE_RATE));
                json.put("result", new JSONObject().put("text", text));
            } catch (JSONException ignored) {
                // plain keys
            }
            return json.toString();
        }
    }

    private void deliver(int type, String data) {
        SpeechListener current = listener;
        if (current == null) return;
        byte[] bytes = data.getBytes(StandardCharsets.UTF_8);
        current.onSpeechMessage(type, bytes, bytes.length);
    }

    /** 0..100 from the frame's RMS on a log scale. */
    static int volumeLevel(byte[] frame, int length) {
        double rms = rms(frame, 0, length);
        if (rms < 1) return 0;
        return (int) Math.max(0, Math.min(100, 20 * Math.log10(rms / 32768.0) + 90));
    }

    static double rms(byte[] pcm, int offset, int length) {
        ByteBuffer buffer = ByteBuffer.wrap(pcm, offset, length).order(ByteOrder.LITTLE_ENDIAN);
        long sum = 0;
        int samples = 0;
        while (buffer.remaining() >= 2) {
            int s = buffer.getShort();
            sum += (long) s * s;
            samples++;
        }
        return samples == 0 ? 0 : Math.sqrt((double) sum / samples);
    }

    /** Milliseconds of 20 ms frames that carry speech energy. */
    static int speechMillis(byte[] pcm) {
        int frameBytes = SAMPLE_RATE / 50 * 2;
        int voiced = 0;
        for (int offset = 0; offset + frameBytes <= pcm.length; offset += frameBytes) {
            if (rms(pcm, offset, frameBytes) > SPEECH_RMS) voiced++;
        }
        return voiced * 20;
    }

    /** The words heard, or "" for silence or when no local recogniser is installed. */
    private String recognise(byte[] pcm) {
        if (speechMillis(pcm) < MIN_SPEECH_MS) return "";
        File recogniser = new File("/usr/bin/pocketsphinx_continuous");
        if (!recogniser.canExecute() || context == null) return "";
        File wav = null;
        try {
            wav = File.createTempFile("asr_", ".wav", context.getCacheDir());
            writeWavFile(wav, pcm);
            Process process = new ProcessBuilder(recogniser.getPath(), "-infile", wav.getPath(), "-logfn", "/dev/null")
                    .redirectErrorStream(false)
                    .start();
            byte[] out;
            try (InputStream in = process.getInputStream()) {
                out = in.readAllBytes();
            }
            if (!process.waitFor(60, TimeUnit.SECONDS)) {
                process.destroyForcibly();
                return "";
            }
            StringBuilder text = new StringBuilder();
            for (String line : new String(out, StandardCharsets.UTF_8).split("\n")) {
                String words = line.trim();
                if (words.isEmpty()) continue;
                if (text.length() > 0) text.append(' ');
                text.append(words);
            }
            return text.toString();
        } catch (IOException e) {
            return "";
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return "";
        } finally {
            if (wav != null) wav.delete();
        }
    }

    static void writeWavFile(File file, byte[] pcm) throws IOException {
        File parent = file.getParentFile();
        if (parent != null) parent.mkdirs();
        ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        header.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + pcm.length)
                .put("WAVE".getBytes(StandardCharsets.US_ASCII))
                .put("fmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16).putShort((short) 1).putShort((short) 1)
                .putInt(SAMPLE_RATE).putInt(SAMPLE_RATE * 2).putShort((short) 2).putShort((short) 16)
                .put("data".getBytes(StandardCharsets.US_ASCII)).putInt(pcm.length);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(header.array());
            out.write(pcm);
        }
    }

    private static void sleepQuietly(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
