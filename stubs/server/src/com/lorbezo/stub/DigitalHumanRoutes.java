/*
 * Part of the backend stand-in (see StubServer): digital human: avatars, voices, generation tasks.
 *
 * Cloning a voice checks the uploaded reading with ffprobe/ffmpeg (length, not silent); the first
 * clone is free, each later one costs CLONE_POINTS. A video costs (text length / speech rate)
 * seconds x a per-second price; with too few points the answer is 1015021001. A task runs
 * QUEUED -> RUNNING -> SUCCESS in a worker thread that makes the video with Debian's ffmpeg from
 * the avatar (image looped or video looped) and the cloned voice audio, cut to the speech length,
 * and then into one clip per sentence of the text; each clip is stored as an object served under
 * files/<key> and listed by its object path (the app puts its download base in front). A failed
 * task gives its points back.
 */
package com.lorbezo.stub;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class DigitalHumanRoutes {
    private DigitalHumanRoutes() {}

    static final int CODE_POINTS_INSUFFICIENT = 1015021001;
    static final int CODE_CONTENT_MISMATCH = 1015021002;
    /** Points for each voice clone after the first (the first is free). */
    static final int CLONE_POINTS = 80;
    /** Speech rate used for the spoken length of a script. */
    static final double CHARS_PER_SECOND = 4.0;
    /** Points per second of generated video, by avatar kind. */
    static final int IMAGE_UNIT_PRICE = 1;
    static final int VIDEO_UNIT_PRICE = 2;
    /** A clone sample must be at least this long and louder than SILENCE_DB on average. */
    static final double MIN_SAMPLE_SECONDS = 3.0;
    static final double SILENCE_DB = -50.0;
    static final int MAX_RECORDING_SECONDS = 60;
    /** digitalHumanSourceType as the app reads it: 0 image (can be regenerated), 1 video. */
    static final int SOURCE_IMAGE = 0;
    static final int SOURCE_VIDEO = 1;
    /** A generated video comes as one clip per sentence, up to this many. */
    static final int MAX_CLIPS = 10;

    static final String READING_TEXT = "今天我在一个安静的房间里录制这段声音，用来生成我的专属数字人。"
            + "我会保持自然的语速和清晰的发音，情绪放松，语气统一，让克隆出来的声音听起来就像我自己在说话。";
    static final String WARM_REMINDER_TITLE = "温馨提示";
    static final String WARM_REMINDER_CONTENT = "1.录制过程中，请保持环境安静。\n2.请按文字内容、正常语速朗读。\n"
            + "3.请按期望的语气朗读，语气也会被克隆。\n4.首次克隆声音免费，之后每次克隆消耗" + CLONE_POINTS + "积分。";

    private static final AtomicInteger NEXT_TASK_ID = new AtomicInteger(50001);
    private static final AtomicInteger NEXT_ID = new AtomicInteger(1);

    public static final class Voice {
        public String audioId;
        public String voiceId;
        public String voiceUrl;
        public String voiceUrlDemo;
        public long durationMs;
        public long createTime;
    }

    public static final class Media {
        public String mediaId;
        public String mediaUrl;
        public int fileType;
        public Long duration;
        public long createTime;
    }

    public static final class Task {
        public int id;
        public String taskId;
        public String status;
        public String audioId;
        public String voiceUrl;
        public String mediaUrl;
        public String text;
        public Integer scriptId;
        public int sourceType;
        public int points;
        /** Seconds, as the app reads them. endTime is the expected end while running. */
        public long startTime;
        public long endTime;
        public long audioDuration;
        public List<Map<String, Object>> videos = new ArrayList<>();
        public String coverImg;
        public String errorMessage;
        public int canRegenerate;
        public long createTime;
    }

    /** One account's digital-human data. */
    public static final class Space {
        public final List<Voice> voices = new ArrayList<>();
        public final List<Media> media = new ArrayList<>();
        public final List<Task> tasks = new ArrayList<>();
        /** Voices cloned so far (deleting one does not make the next clone free). */
        public int clones;
    }

    static void register(StubServer server) {
        server.route("POST", "/app-api/promotion/voiceClone/config", r -> {
            r.account();
            Map<String, Object> data = new LinkedHashMap<>();
            data.put("readingText", READING_TEXT);
            data.put("maxRecordingTime", MAX_RECORDING_SECONDS);
            data.put("warmReminderTitle", WARM_REMINDER_TITLE);
            data.put("warmReminderContent", WARM_REMINDER_CONTENT);
            return data;
        });

        server.route("POST", "/app-api/promotion/aiVideo/audioGenerate", r -> {
            Store.Account a = r.account();
            Space space = space(r.store, a);
            String audioUrl = string(r.json(), "audioUrl");
            if (audioUrl.isEmpty()) throw new StubServer.ApiError(400, "音频地址不能为空");
            if (space.clones > 0 && validPoints(a) < CLONE_POINTS) {
                throw new StubServer.ApiError(CODE_POINTS_INSUFFICIENT, "积分不足");
            }
            File sample = download(r.store, audioUrl, "m4a");
            try {
                Double seconds = probeSeconds(sample);
                if (seconds == null) throw new StubServer.ApiError(400, "音频文件无法解析");
                Double meanDb = meanVolumeDb(sample);
                if (seconds < MIN_SAMPLE_SECONDS || meanDb == null || meanDb < SILENCE_DB) {
                    throw new StubServer.ApiError(CODE_CONTENT_MISMATCH, "朗读内容不匹配，请按提供的文案朗读");
                }
                if (space.clones > 0) a.usedPoint += CLONE_POINTS;
                space.clones++;
                Voice v = new Voice();
                v.audioId = "audio_" + NEXT_ID.getAndIncrement();
                v.voiceId = "voice_" + a.id + "_" + space.clones;
                v.voiceUrl = audioUrl;
                v.voiceUrlDemo = null;
                v.durationMs = Math.round(seconds * 1000);
                v.createTime = System.currentTimeMillis();
                space.voices.add(0, v);
                Map<String, Object> data = new LinkedHashMap<>();
                data.put("audioId", v.audioId);
                return data;
            } finally {
                sample.delete();
            }
        });

        server.route("POST", "/app-api/promotion/aiVideo/audioList", r -> {
            Space space = space(r.store, r.account());
            List<Map<String, Object>> list = new ArrayList<>();
            for (Voice v : space.voices) {
                Map<String, Object> item = new LinkedHashMap<>();
                item.put("voiceUrl", v.voiceUrl);
                item.put("voiceId", v.voiceId);
                item.put("voiceUrlDemo", v.voiceUrlDemo);
                item.put("audioId", v.audioId);
                list.add(item);
            }
            return list;
        });

        server.route("POST", "/app-api/promotion/aiVideo/audioDelete", r -> {
            Space space = space(r.store, r.account());
            String audioId = string(r.json(), "audioId");
            return space.voices.removeIf(v -> v.audioId.equals(audioId));
        });

        server.route("POST", "/app-api/promotion/aiVideo/mediaList", r -> {
            Space space = space(r.store, r.account());
            int fileType = integer(r.json(), "fileType", 0);
            List<Map<String, Object>> list = new ArrayList<>();
            for (Media m : space.media) {
                if (fileType != 0 && m.fileType != fileType) continue;
                Map<String, Object> item = new LinkedHashMap<>();
                item.put("mediaId", m.mediaId);
                item.put("mediaUrl", m.mediaUrl);
                item.put("fileType", m.fileType);
                item.put("duration", m.duration);
                list.add(item);
            }
            return list;
        });

        server.route("POST", "/app-api/promotion/aiVideo/mediaSave", r -> {
            Space space = space(r.store, r.account());
            JsonObject body = r.json();
            String mediaUrl = string(body, "mediaUrl");
            int fileType = integer(body, "fileType", 0);
            if (mediaUrl.isEmpty()) throw new StubServer.ApiError(400, "媒体地址不能为空");
            if (fileType != 1 && fileType != 2) throw new StubServer.ApiError(400, "文件类型错误");
            Media m = new Media();
            m.mediaId = "media_" + NEXT_ID.getAndIncrement();
            m.mediaUrl = mediaUrl;
            m.fileType = fileType;
            if (fileType == 2) {
                File video = download(r.store, mediaUrl, "mp4");
                try {
                    Double seconds = probeSeconds(video);
                    if (seconds == null) throw new StubServer.ApiError(400, "视频文件无法解析");
                    m.duration = Math.round(seconds * 1000);
                } finally {
                    video.delete();
                }
            }
            m.createTime = System.currentTimeMillis();
            space.media.add(0, m);
            Map<String, Object> data = new LinkedHashMap<>();
            data.put("mediaId", m.mediaId);
            data.put("mediaUrl", m.mediaUrl);
            data.put("fileType", m.fileType);
            return data;
        });

        server.route("POST", "/app-api/promotion/aiVideo/mediaDelete", r -> {
            Space space = space(r.store, r.account());
            String mediaId = string(r.json(), "mediaId");
            return space.media.removeIf(m -> m.mediaId.equals(mediaId));
        });

        server.route("POST", "/app-api/promotion/aiVideo/estimatePoints", r -> {
            Store.Account a = r.account();
            Space space = space(r.store, a);
            JsonObject body = r.json();
            String mediaUrl = string(body, "mediaUrl");
            String text = string(body, "text");
            boolean video = isVideo(space, mediaUrl);
            int textLength = textLength(text);
            int seconds = speechSeconds(textLength);
            int unitPrice = video ? VIDEO_UNIT_PRICE : IMAGE_UNIT_PRICE;
            int points = seconds * unitPrice;
            int valid = validPoints(a);
            Map<String, Object> data = new LinkedHashMap<>();
            data.put("estimatedPoints", points);
            data.put("estimatedSeconds", seconds);
            data.put("unitPrice", unitPrice);
            data.put("videoDigitalHuman", video);
            data.put("textLength", textLength);
            data.put("userValidPoints", valid);
            data.put("enough", valid >= points);
            return data;
        });

        server.route("POST", "/app-api/promotion/aiVideo/videoGenerate", r -> {
            Store.Account a = r.account();
            Space space = space(r.store, a);
            JsonObject body = r.json();
            Task task;
            if (!body.has("audioId") && body.has("id")) {
                // Retry of a failed task from My works.
                int id = integer(body, "id", 0);
                task = findTask(space, id);
                if (task == null) throw new StubServer.ApiError(404, "任务不存在");
                if (!"FAILED".equals(task.status) || task.canRegenerate != 1) {
                    throw new StubServer.ApiError(400, "该任务不能重新生成");
                }
                charge(a, task.points);
            } else {
                String audioId = string(body, "audioId");
                String mediaUrl = string(body, "mediaUrl");
                String text = string(body, "text");
                Voice voice = null;
                for (Voice v : space.voices) if (v.audioId.equals(audioId)) voice = v;
                if (voice == null) throw new StubServer.ApiError(400, "声音不存在，请重新克隆");
                if (mediaUrl.isEmpty()) throw new StubServer.ApiError(400, "请先上传形象");
                if (textLength(text) == 0) throw new StubServer.ApiError(400, "文案不能为空");
                boolean video = isVideo(space, mediaUrl);
                int seconds = speechSeconds(textLength(text));
                int points = seconds * (video ? VIDEO_UNIT_PRICE : IMAGE_UNIT_PRICE);
                charge(a, points);
                task = new Task();
                task.id = NEXT_TASK_ID.getAndIncrement();
                task.audioId = audioId;
                task.voiceUrl = voice.voiceUrl;
                task.mediaUrl = mediaUrl;
                task.text = text;
                task.scriptId = body.has("scriptId") && !body.get("scriptId").isJsonNull()
                        ? body.get("scriptId").getAsInt() : null;
                task.sourceType = video ? SOURCE_VIDEO : SOURCE_IMAGE;
                task.points = points;
                task.audioDuration = seconds * 1000L;
                task.createTime = System.currentTimeMillis();
                space.tasks.add(0, task);
            }
            task.taskId = UUID.randomUUID().toString().replace("-", "");
            task.status = "QUEUED";
            task.startTime = 0;
            task.endTime = 0;
            task.videos = new ArrayList<>();
            task.coverImg = null;
            task.errorMessage = null;
            task.canRegenerate = 0;
            startWorker(r.store, a, task);
            Map<String, Object> data = new LinkedHashMap<>();
            data.put("taskId", task.taskId);
            data.put("id", (long) task.id);
            return data;
        });

        server.route("POST", "/app-api/promotion/aiVideo/taskInfo", r -> {
            Space space = space(r.store, r.account());
            Task task = findTask(space, integer(r.json(), "id", 0));
            if (task == null) throw new StubServer.ApiError(404, "任务不存在");
            return taskInfo(task);
        });
    }

    static Space space(Store store, Store.Account a) {
        return store.digitalHuman.computeIfAbsent(a.id, id -> new Space());
    }

    static Map<String, Object> taskInfo(Task task) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("status", task.status);
        data.put("startTime", task.startTime);
        data.put("endTime", task.endTime);
        data.put("sysTime", System.currentTimeMillis() / 1000);
        data.put("audioDuration", task.audioDuration);
        data.put("startTimeStr", task.startTime > 0 ? format.format(new Date(task.startTime * 1000)) : "");
        data.put("endTimeStr", task.endTime > 0 ? format.format(new Date(task.endTime * 1000)) : "");
        data.put("videos", new ArrayList<>(task.videos));
        data.put("coverImg", task.coverImg);
        data.put("digitalHumanSourceType", task.sourceType);
        data.put("errorMessage", task.errorMessage);
        data.put("canRegenerate", task.canRegenerate);
        return data;
    }

    /** The sentences of a script, each with its end mark; at most MAX_CLIPS (the rest join the last). */
    static List<String> sentences(String text) {
        List<String> list = new ArrayList<>();
        Matcher m = Pattern.compile("[^。！？!?；;\\n]+[。！？!?；;]*").matcher(text);
        while (m.find()) {
            String sentence = m.group().trim();
            if (textLength(sentence) == 0) continue;
            if (list.size() == MAX_CLIPS) list.set(MAX_CLIPS - 1, list.get(MAX_CLIPS - 1) + sentence);
            else list.add(sentence);
        }
        if (list.isEmpty()) list.add(text.trim());
        return list;
    }

    static Task findTask(Space space, int id) {
        for (Task t : space.tasks) if (t.id == id) return t;
        return null;
    }

    static int validPoints(Store.Account a) {
        return a.pointCount - a.usedPoint;
    }

    /** Debits the points, or answers 1015021001 when the account has too few. */
    static void charge(Store.Account a, int points) {
        if (validPoints(a) < points) throw new StubServer.ApiError(CODE_POINTS_INSUFFICIENT, "积分不足");
        a.usedPoint += points;
    }

    /** Characters that are spoken: everything but whitespace, counted by code point. */
    static int textLength(String text) {
        return (int) text.codePoints().filter(c -> !Character.isWhitespace(c)).count();
    }

    static int speechSeconds(int textLength) {
        return (int) Math.ceil(textLength / CHARS_PER_SECOND);
    }

    /** A saved video avatar, or else a URL that ends like a video file. */
    static boolean isVideo(Space space, String mediaUrl) {
        for (Media m : space.media) {
            if (m.mediaUrl.equals(mediaUrl)) return m.fileType == 2;
        }
        String path = mediaUrl.toLowerCase(Locale.ROOT);
        int q = path.indexOf('?');
        if (q >= 0) path = path.substring(0, q);
        return path.endsWith(".mp4") || path.endsWith(".mov") || path.endsWith(".m4v")
                || path.endsWith(".3gp") || path.endsWith(".webm");
    }

    private static void startWorker(Store store, Store.Account account, Task task) {
        String taskId = task.taskId;
        Thread worker = new Thread(() -> runTask(store, account, task, taskId), "digital-human-" + task.id);
        worker.setDaemon(true);
        worker.start();
    }

    /** Runs one generation; taskId guards against a retry that replaced this run. */
    private static void runTask(Store store, Store.Account account, Task task, String taskId) {
        String mediaUrl;
        String voiceUrl;
        int sourceType;
        long seconds;
        List<String> sentences;
        try {
            Thread.sleep(1000);
            synchronized (store) {
                if (!taskId.equals(task.taskId)) return;
                long now = System.currentTimeMillis() / 1000;
                task.status = "RUNNING";
                task.startTime = now;
                task.endTime = now + 2 + task.audioDuration / 5000;
                mediaUrl = task.mediaUrl;
                voiceUrl = task.voiceUrl;
                sourceType = task.sourceType;
                seconds = Math.max(1, task.audioDuration / 1000);
                sentences = sentences(task.text);
            }
            long started = System.currentTimeMillis();
            String coverKey = "digital_human/output/" + taskId + ".jpg";
            List<Map<String, Object>> videos = new ArrayList<>();
            File dir = Files.createTempDirectory("digital-human").toFile();
            try {
                File avatar = download(store, mediaUrl, sourceType == SOURCE_VIDEO ? "mp4" : "jpg", dir);
                File voice = download(store, voiceUrl, "m4a", dir);
                File out = new File(dir, "out.mp4");
                File cover = new File(dir, "cover.jpg");
                List<String> cmd = new ArrayList<>(List.of("ffmpeg", "-y", "-v", "error"));
                if (sourceType == SOURCE_VIDEO) {
                    cmd.addAll(List.of("-stream_loop", "-1", "-i", avatar.getPath()));
                } else {
                    cmd.addAll(List.of("-loop", "1", "-i", avatar.getPath()));
                }
                cmd.addAll(List.of("-stream_loop", "-1", "-i", voice.getPath(),
                        "-map", "0:v:0", "-map", "1:a:0", "-t", String.valueOf(seconds),
                        "-vf", "scale=720:1280:force_original_aspect_ratio=increase,crop=720:1280,format=yuv420p",
                        "-r", "25", "-c:v", "libx264", "-preset", "ultrafast",
                        "-c:a", "aac", "-b:a", "128k", "-movflags", "+faststart", out.getPath()));
                run(cmd, 300);
                run(List.of("ffmpeg", "-y", "-v", "error", "-i", out.getPath(), "-frames:v", "1", "-q:v", "3",
                        cover.getPath()), 60);
                if (!out.isFile() || out.length() == 0 || !cover.isFile()) {
                    throw new IOException("视频合成失败");
                }
                // One clip per sentence, as long as its share of the speech.
                int total = 0;
                for (String sentence : sentences) total += textLength(sentence);
                double start = 0;
                for (int i = 0; i < sentences.size(); i++) {
                    double length = i == sentences.size() - 1 ? seconds - start
                            : (double) seconds * textLength(sentences.get(i)) / total;
                    File clip = new File(dir, "clip" + (i + 1) + ".mp4");
                    run(List.of("ffmpeg", "-y", "-v", "error", "-ss", String.format(Locale.ROOT, "%.3f", start),
                            "-t", String.format(Locale.ROOT, "%.3f", Math.max(0.2, length)), "-i", out.getPath(),
                            "-c:v", "libx264", "-preset", "ultrafast", "-c:a", "aac", "-b:a", "128k",
                            "-movflags", "+faststart", clip.getPath()), 120);
                    String key = "digital_human/output/" + taskId + "_" + (i + 1) + ".mp4";
                    store.putObject(key, clip, "video/mp4", account.id);
                    Map<String, Object> video = new LinkedHashMap<>();
                    video.put("id", (long) task.id * 100 + i + 1);
                    video.put("sortNum", i + 1);
                    video.put("status", "SUCCESS");
                    video.put("videoUrl", "/" + key);
                    video.put("audioDuration", Math.round(Math.max(0.2, length) * 1000));
                    videos.add(video);
                    start += length;
                }
                store.putObject(coverKey, cover, "image/jpeg", account.id);
            } finally {
                deleteTree(dir);
            }
            // Keep RUNNING visible for a few seconds, as a real render would be.
            long remaining = 3000 - (System.currentTimeMillis() - started);
            if (remaining > 0) Thread.sleep(remaining);
            synchronized (store) {
                if (!taskId.equals(task.taskId)) return;
                task.videos = videos;
                task.coverImg = store.baseUrl + "files/" + coverKey;
                task.endTime = System.currentTimeMillis() / 1000;
                task.status = "SUCCESS";
            }
        } catch (Exception e) {
            synchronized (store) {
                if (!taskId.equals(task.taskId)) return;
                task.status = "FAILED";
                task.endTime = System.currentTimeMillis() / 1000;
                task.errorMessage = e instanceof InterruptedException ? "生成被中断"
                        : (e.getMessage() == null || e.getMessage().isBlank() ? "生成失败" : e.getMessage());
                task.canRegenerate = task.sourceType == SOURCE_IMAGE ? 1 : 0;
                // The points of a failed run go back to the account.
                account.usedPoint = Math.max(0, account.usedPoint - task.points);
            }
        }
    }

    private static void run(List<String> cmd, int timeoutSeconds) throws IOException, InterruptedException {
        Process p;
        try {
            p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        } catch (IOException e) {
            throw new IOException("视频合成工具不可用（" + cmd.get(0) + "）");
        }
        byte[] output = p.getInputStream().readAllBytes();
        if (!p.waitFor(timeoutSeconds, TimeUnit.SECONDS)) {
            p.destroyForcibly();
            throw new IOException("视频合成超时");
        }
        if (p.exitValue() != 0) {
            String log = new String(output, StandardCharsets.UTF_8).trim();
            throw new IOException("视频合成失败" + (log.isEmpty() ? "" : "：" + log.lines().reduce((x, y) -> y).orElse("")));
        }
    }

    /** Length in seconds from ffprobe, or null when the file can't be read as media. */
    static Double probeSeconds(File file) {
        try {
            Process p = new ProcessBuilder("ffprobe", "-v", "error", "-show_entries", "format=duration",
                    "-of", "default=noprint_wrappers=1:nokey=1", file.getPath()).redirectErrorStream(true).start();
            String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim();
            if (!p.waitFor(30, TimeUnit.SECONDS) || p.exitValue() != 0) return null;
            double seconds = Double.parseDouble(out.lines().findFirst().orElse(""));
            return seconds > 0 ? seconds : null;
        } catch (Exception e) {
            return null;
        }
    }

    /** Mean volume in dB from ffmpeg's volumedetect, or null when there is no audio to measure. */
    static Double meanVolumeDb(File file) {
        try {
            Process p = new ProcessBuilder("ffmpeg", "-hide_banner", "-nostats", "-i", file.getPath(),
                    "-vn", "-af", "volumedetect", "-f", "null", "-").redirectErrorStream(true).start();
            String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            if (!p.waitFor(60, TimeUnit.SECONDS) || p.exitValue() != 0) return null;
            Matcher m = Pattern.compile("mean_volume:\\s*(-?[0-9.]+|-inf) dB").matcher(out);
            if (!m.find()) return null;
            return "-inf".equals(m.group(1)) ? Double.NEGATIVE_INFINITY : Double.parseDouble(m.group(1));
        } catch (Exception e) {
            return null;
        }
    }

    static File download(Store store, String url, String extension) throws IOException {
        File file = File.createTempFile("digital-human", "." + extension);
        writeTo(store, url, file);
        return file;
    }

    static File download(Store store, String url, String extension, File dir) throws IOException {
        File file = File.createTempFile("input", "." + extension, dir);
        writeTo(store, url, file);
        return file;
    }

    /** An object this server stores (files/<key>) is read directly; any other URL over HTTP. */
    private static void writeTo(Store store, String url, File file) throws IOException {
        String prefix = store.baseUrl + "files/";
        if (!store.baseUrl.isEmpty() && url.startsWith(prefix)) {
            Store.StoredObject o;
            synchronized (store) {
                o = store.objects.get(url.substring(prefix.length()));
            }
            if (o != null) {
                Files.copy(o.file.toPath(), file.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
                return;
            }
        }
        HttpURLConnection connection;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
        } catch (Exception e) {
            throw new StubServer.ApiError(400, "文件地址无效");
        }
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(30000);
        try {
            if (connection.getResponseCode() != 200) {
                throw new StubServer.ApiError(400, "文件不存在");
            }
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                in.transferTo(buffer);
                Files.write(file.toPath(), buffer.toByteArray());
            }
        } catch (IOException e) {
            throw new StubServer.ApiError(400, "文件读取失败");
        } finally {
            connection.disconnect();
        }
    }

    private static void deleteTree(File dir) {
        File[] files = dir.listFiles();
        if (files != null) for (File f : files) f.delete();
        dir.delete();
    }

    static String string(JsonObject body, String name) {
        JsonElement e = body.get(name);
        return e == null || e.isJsonNull() ? "" : e.getAsString().trim();
    }

    static int integer(JsonObject body, String name, int fallback) {
        JsonElement e = body.get(name);
        if (e == null || e.isJsonNull()) return fallback;
        try {
            return e.getAsInt();
        } catch (RuntimeException ex) {
            return fallback;
        }
    }
}
