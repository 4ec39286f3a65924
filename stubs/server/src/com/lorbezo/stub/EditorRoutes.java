/*
 * Part of the backend stand-in (see StubServer): smart editor: styling tasks, titles, covers and segmentation.
 */
package com.lorbezo.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.regex.Pattern;

final class EditorRoutes {
    private EditorRoutes() {}

    /** A styling task reports "Running" for this many queries before its result. */
    static final int POLLS_BEFORE_DONE = 2;
    /** Lines longer than this are split at punctuation or, failing that, in the middle. */
    static final int MAX_LINE_CHARS = 16;
    /** A silence between two lines at least this long gets a transition effect. */
    static final long PAUSE_FOR_TRANSITION_MS = 800L;
    static final int PAG_TYPE_TRANSITION = 6;
    static final int PAG_TYPE_EMPHASIS = 8;
    static final String[] EMPHASIS_PAGS = {"emphasis_1", "emphasis_2", "emphasis_3"};
    static final String[] TRANSITION_PAGS = {"transition_1", "transition_2"};
    static final Pattern EMPHASIS_WORDS = Pattern.compile("[0-9０-９!！]|一定|必须|千万|注意|重点|关键|第一|最");
    static final Pattern SPLIT_AT = Pattern.compile("[，,。.!！?？;；、]");

    /** Editor state of one server: styling tasks, titles and deleted logs. */
    static final class State {
        final Map<String, Task> tasks = new HashMap<>();
        final Map<Integer, Map<String, Object>> titles = new HashMap<>();
        final Set<Integer> deletedLogs = new HashSet<>();
    }

    static final class Task {
        final String executeId;
        final int userId;
        final String output;
        int polls;

        Task(String executeId, int userId, String output) {
            this.executeId = executeId;
            this.userId = userId;
            this.output = output;
        }
    }

    private static final Map<Store, State> STATES = new WeakHashMap<>();

    static State state(Store store) {
        synchronized (STATES) {
            return STATES.computeIfAbsent(store, s -> new State());
        }
    }

    static void register(StubServer server) {
        server.route("POST", "/app-api/promotion/coze/execTask", r -> {
            Store.Account a = r.account();
            JsonObject input = obj(r.json(), "inputData");
            if (input == null || !input.has("subtitles") || !input.get("subtitles").isJsonArray()) {
                throw new StubServer.ApiError(400, "缺少字幕");
            }
            String output = styleOutput(input.getAsJsonArray("subtitles"));
            String executeId = UUID.randomUUID().toString().replace("-", "");
            state(r.store).tasks.put(executeId, new Task(executeId, a.id, output));
            Map<String, Object> data = new LinkedHashMap<>();
            data.put("execute_id", executeId);
            data.put("code", 0);
            data.put("msg", "");
            return data;
        });
        server.route("POST", "/app-api/promotion/coze/taskQuery", r -> {
            Store.Account a = r.account();
            String executeId = str(r.json(), "executeId");
            Task task = state(r.store).tasks.get(executeId);
            Map<String, Object> data = new LinkedHashMap<>();
            data.put("execute_id", executeId);
            data.put("connector_id", "1024");
            if (task == null || task.userId != a.id) {
                data.put("output", null);
                data.put("execute_status", "Fail");
                data.put("error_code", "4004");
                data.put("error_message", "任务不存在");
                return data;
            }
            task.polls++;
            boolean done = task.polls > POLLS_BEFORE_DONE;
            data.put("output", done ? task.output : null);
            data.put("execute_status", done ? "Success" : "Running");
            data.put("error_code", null);
            data.put("error_message", null);
            return data;
        });
        server.route("POST", "/app-api/promotion/scripts/updateShowTitle", r -> {
            r.account();
            JsonObject body = r.json();
            int logId = body.has("logId") && !body.get("logId").isJsonNull() ? body.get("logId").getAsInt() : 0;
            if (logId <= 0) throw new StubServer.ApiError(400, "logId 无效");
            Map<String, Object> title = new LinkedHashMap<>();
            title.put("title", str(body, "title"));
            title.put("subTitle", str(body, "subTitle"));
            title.put("showTitle", str(body, "showTitle"));
            state(r.store).titles.put(logId, title);
            return null;
        });
        server.route("POST", "/app-api/promotion/scripts/videoReportDelete", r -> {
            r.account();
            JsonObject body = r.json();
            int logId = body.has("logId") && !body.get("logId").isJsonNull() ? body.get("logId").getAsInt() : 0;
            if (logId <= 0) throw new StubServer.ApiError(400, "logId 无效");
            State s = state(r.store);
            s.deletedLogs.add(logId);
            s.titles.remove(logId);
            return null;
        });
    }

    /**
     * Builds the workflow's double-encoded answer from the request's subtitles: lines split at
     * punctuation (time shared by characters), emphasis effects on lines with numbers, exclamations
     * or keywords, transition effects at long pauses.
     */
    static String styleOutput(JsonArray subtitles) {
        List<Map<String, Object>> lines = new ArrayList<>();
        for (JsonElement e : subtitles) {
            if (!e.isJsonObject()) continue;
            JsonObject o = e.getAsJsonObject();
            String text = str(o, "text");
            text = text == null ? "" : stripEmoji(text).trim();
            long start = o.has("start_time") ? o.get("start_time").getAsLong() : 0L;
            long end = o.has("end_time") ? o.get("end_time").getAsLong() : start;
            if (text.isEmpty()) continue;
            splitLine(text, start, end, lines);
        }
        List<Map<String, Object>> effects = new ArrayList<>();
        long previousEnd = -1;
        int emphasisCount = 0;
        int transitionCount = 0;
        for (Map<String, Object> line : lines) {
            long start = (Long) line.get("start_time");
            long end = (Long) line.get("end_time");
            String text = (String) line.get("text");
            if (previousEnd >= 0 && start - previousEnd >= PAUSE_FOR_TRANSITION_MS) {
                long at = previousEnd;
                effects.add(effect(TRANSITION_PAGS[transitionCount++ % TRANSITION_PAGS.length], "", at,
                        Math.min(start, at + 500L), PAG_TYPE_TRANSITION));
            }
            if (EMPHASIS_WORDS.matcher(text).find()) {
                effects.add(effect(EMPHASIS_PAGS[emphasisCount++ % EMPHASIS_PAGS.length], text, start, end,
                        PAG_TYPE_EMPHASIS));
            }
            previousEnd = end;
        }
        Map<String, Object> content = new LinkedHashMap<>();
        content.put("effects", effects);
        content.put("subtitles", lines);
        Map<String, Object> output = new LinkedHashMap<>();
        output.put("Output", StubServer.GSON.toJson(content));
        output.put("node_status", "{}");
        return StubServer.GSON.toJson(output);
    }

    static void splitLine(String text, long start, long end, List<Map<String, Object>> out) {
        List<String> parts = new ArrayList<>();
        StringBuilder current = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            current.append(c);
            boolean atMark = SPLIT_AT.matcher(String.valueOf(c)).matches();
            if (current.length() >= MAX_LINE_CHARS || (atMark && current.length() > MAX_LINE_CHARS / 2)) {
                parts.add(current.toString());
                current.setLength(0);
            }
        }
        if (current.length() > 0) parts.add(current.toString());
        int total = 0;
        for (String p : parts) total += p.length();
        long cursor = start;
        int done = 0;
        for (String p : parts) {
            done += p.length();
            long partEnd = done == total ? end : start + (end - start) * done / total;
            String shown = p.replaceAll("[，,。.;；、]+$", "");
            if (!shown.isEmpty()) out.add(line(shown, cursor, partEnd));
            cursor = partEnd;
        }
    }

    static Map<String, Object> line(String text, long start, long end) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("text", text);
        m.put("start_time", start);
        m.put("end_time", end);
        m.put("pag_name", null);
        m.put("pag_type", null);
        return m;
    }

    static Map<String, Object> effect(String pagName, String text, long start, long end, int pagType) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("text", text);
        m.put("start_time", start);
        m.put("end_time", end);
        m.put("pag_name", pagName);
        m.put("pag_type", pagType);
        return m;
    }

    static String stripEmoji(String s) {
        StringBuilder b = new StringBuilder();
        s.codePoints().filter(cp -> cp < 0x1F000 && (cp < 0x2600 || cp > 0x27BF))
                .forEach(b::appendCodePoint);
        return b.toString();
    }

    static JsonObject obj(JsonObject o, String key) {
        return o != null && o.has(key) && o.get(key).isJsonObject() ? o.getAsJsonObject(key) : null;
    }

    static String str(JsonObject o, String key) {
        return o != null && o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : null;
    }
}
