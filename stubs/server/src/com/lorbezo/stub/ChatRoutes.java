/*
 * Part of the backend stand-in (see StubServer): AI agent chat: conversations and the reply stream.
 * Self-hosted mode: promotion/coze/conversation/create and the SSE stream promotion/coze/chat/stream.
 * Coze-direct mode, under /coze: v1/conversation/create, v3/chat (SSE) and v1/files/upload.
 * No model can be had here, so the reply is composed from the request itself: the question, its
 * key terms, the scripts of the library (and the user's own) that match it best (BM25 over
 * character bigrams), the attachments it carries (read back from the object store when they are
 * its own files: size, image size, words of a text) and the earlier turns of the conversation. It
 * is streamed as Coze v3 events (chat created, reasoning and message deltas, message completed,
 * chat completed, done).
 */
package com.lorbezo.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import javax.imageio.ImageIO;

final class ChatRoutes {
    private ChatRoutes() {}

    /** Chat state kept in Store: conversations with their turns, and files uploaded to Coze. */
    static final class State {
        final Map<String, List<Turn>> conversations = new LinkedHashMap<>();
        final Map<String, UploadedFile> files = new LinkedHashMap<>();
        /** Which routes made each conversation: "self_hosted" or "coze". */
        final Map<String, String> origins = new HashMap<>();
        long nextId = 7_400_000_000_000_000_000L;

        String newId() {
            return String.valueOf(nextId++);
        }
    }

    static final class Turn {
        final String role;
        final String text;

        Turn(String role, String text) {
            this.role = role;
            this.text = text;
        }
    }

    static final class UploadedFile {
        final String id;
        final String name;
        final int bytes;
        final long createdAt;

        UploadedFile(String id, String name, int bytes, long createdAt) {
            this.id = id;
            this.name = name;
            this.bytes = bytes;
            this.createdAt = createdAt;
        }
    }

    /** The question of one request: its text and the attachments it names. */
    static final class Question {
        String text = "";
        final List<String[]> attachments = new ArrayList<>(); // {type, url or file id}
    }

    private static final String SELF_HOSTED_BOT_ID = "7400000000000000001";
    private static final long DELTA_PAUSE_MS = 25;

    static void register(StubServer server) {
        server.route("POST", "/app-api/promotion/coze/conversation/create", r -> {
            Store.Account account = r.optionalAccount();
            String id = r.store.chat.newId();
            r.store.chat.conversations.put(id, new ArrayList<>());
            r.store.chat.origins.put(id, "self_hosted");
            Map<String, Object> data = new LinkedHashMap<>();
            data.put("conversationId", id);
            data.put("botId", SELF_HOSTED_BOT_ID);
            data.put("userId", account == null ? 0L : (long) account.id);
            return data;
        });
        server.rawRoute("POST", "/app-api/promotion/coze/chat/stream", (r, exchange) -> {
            // Guests send no token; a token the server does not know (expired, revoked) is refused.
            if (r.header("Authorization") != null && r.optionalAccount() == null) {
                jsonError(exchange, 401, "账号未登录");
                return;
            }
            streamChat(r, exchange);
        });

        server.route("POST", "/coze/v1/conversation/create", r -> {
            requireCozeKey(r);
            JsonObject body = r.json();
            String id = r.store.chat.newId();
            List<Turn> turns = new ArrayList<>();
            if (body.has("messages") && body.get("messages").isJsonArray()) {
                for (JsonElement m : body.getAsJsonArray("messages")) {
                    if (!m.isJsonObject()) continue;
                    JsonObject message = m.getAsJsonObject();
                    // Only each message's role and text are kept. Items of object_string content
                    // other than text are dropped, and so are the message's other fields, whereas
                    // Coze keeps the messages it is given.
                    turns.add(new Turn(string(message, "role"), parseQuestion(message, r.store.chat).text));
                }
            }
            r.store.chat.conversations.put(id, turns);
            r.store.chat.origins.put(id, "coze");
            Map<String, Object> data = new LinkedHashMap<>();
            data.put("id", id);
            data.put("name", body.has("name") ? body.get("name").getAsString() : "");
            data.put("created_at", System.currentTimeMillis() / 1000);
            return data;
        });
        server.rawRoute("POST", "/coze/v3/chat", (r, exchange) -> {
            if (cozeKey(r) == null) {
                jsonError(exchange, 4100, "authentication is invalid");
                return;
            }
            streamChat(r, exchange);
        });
        // Only the name, the size in bytes and the upload time are kept; the file's bytes are
        // dropped once counted. Coze stores an upload so that it can be used later. So a later
        // message that names this file id shows just the name and size here (see parseQuestion).
        server.route("POST", "/coze/v1/files/upload", r -> {
            requireCozeKey(r);
            Multipart.Part file = Multipart.find(r, "file");
            if (file == null) throw new StubServer.ApiError(4000, "file is required");
            UploadedFile uploaded = new UploadedFile(r.store.chat.newId(),
                    file.filename == null || file.filename.isEmpty() ? "file" : file.filename,
                    file.content.length, System.currentTimeMillis() / 1000);
            r.store.chat.files.put(uploaded.id, uploaded);
            Map<String, Object> data = new LinkedHashMap<>();
            data.put("id", uploaded.id);
            data.put("file_name", uploaded.name);
            data.put("bytes", uploaded.bytes);
            data.put("created_at", uploaded.createdAt);
            return data;
        });
    }

    /**
     * Any non-empty value after "Bearer " passes and is never compared with a known key, whereas
     * Coze accepts only a valid access token.
     */
    private static String cozeKey(StubServer.Request r) {
        String auth = r.header("Authorization");
        if (auth == null || !auth.startsWith("Bearer ")) return null;
        String key = auth.substring(7).trim();
        return key.isEmpty() ? null : key;
    }

    private static void jsonError(HttpExchange exchange, int code, String msg) throws IOException {
        JsonObject error = new JsonObject();
        error.addProperty("code", code);
        error.addProperty("msg", msg);
        StubServer.send(exchange, 200, "application/json;charset=UTF-8",
                StubServer.GSON.toJson(error).getBytes(StandardCharsets.UTF_8));
    }

    private static void requireCozeKey(StubServer.Request r) {
        if (cozeKey(r) == null) throw new StubServer.ApiError(4100, "authentication is invalid");
    }

    /** Answers one chat request with a Coze v3 event stream. */
    private static void streamChat(StubServer.Request r, HttpExchange exchange) throws IOException {
        JsonObject body = r.json();
        String botId = body.has("bot_id") && !string(body, "bot_id").isEmpty() ? string(body, "bot_id") : SELF_HOSTED_BOT_ID;
        String chatId;
        String messageId;
        String conversationId;
        Question question = null;
        List<Turn> earlier;
        List<String[]> scripts = new ArrayList<>(); // {title, content}
        Store.Account account = r.optionalAccount();
        synchronized (r.store) {
            State chat = r.store.chat;
            conversationId = r.param("conversation_id");
            if (conversationId == null || conversationId.isEmpty() || !chat.conversations.containsKey(conversationId)) {
                conversationId = chat.newId();
                chat.conversations.put(conversationId, new ArrayList<>());
                chat.origins.put(conversationId, r.path.startsWith("/coze/") ? "coze" : "self_hosted");
            }
            if (body.has("additional_messages") && body.get("additional_messages").isJsonArray()) {
                for (JsonElement m : body.getAsJsonArray("additional_messages")) {
                    if (m.isJsonObject() && "user".equals(string(m.getAsJsonObject(), "role"))) {
                        question = parseQuestion(m.getAsJsonObject(), chat);
                    }
                }
            }
            for (ContentRoutes.Script s : r.store.content.scripts) {
                scripts.add(new String[] {s.title + s.subTitle, s.content});
            }
            for (Store.UserScript u : r.store.userScripts.values()) {
                if (account != null && u.accountId == account.id) scripts.add(new String[] {u.title + u.subTitle, u.content});
            }
            earlier = new ArrayList<>(chat.conversations.get(conversationId));
            chatId = chat.newId();
            messageId = chat.newId();
        }
        if (question == null) question = new Question();
        describeOwnFiles(r.store, question);

        List<String> reasoning = new ArrayList<>();
        // The whole answer is composed before any header is sent. The deltas below only replay it
        // in pieces, with a 25 ms pause after each one. Coze instead sends deltas as its model
        // produces them.
        String answer = composeAnswer(question, earlier, reasoning, bestScripts(question.text, scripts, 3));
        boolean saveHistory = !body.has("auto_save_history") || body.get("auto_save_history").getAsBoolean();
        if (saveHistory) {
            synchronized (r.store) {
                List<Turn> turns = r.store.chat.conversations.get(conversationId);
                turns.add(new Turn("user", question.text));
                turns.add(new Turn("assistant", answer));
            }
        }

        exchange.getResponseHeaders().set("Content-Type", "text/event-stream;charset=UTF-8");
        exchange.getResponseHeaders().set("Cache-Control", "no-cache");
        exchange.sendResponseHeaders(200, 0);
        try (OutputStream out = exchange.getResponseBody()) {
            JsonObject chat = new JsonObject();
            chat.addProperty("id", chatId);
            chat.addProperty("conversation_id", conversationId);
            chat.addProperty("bot_id", botId);
            chat.addProperty("created_at", System.currentTimeMillis() / 1000);
            chat.addProperty("status", "created");
            event(out, "conversation.chat.created", chat);
            chat.addProperty("status", "in_progress");
            event(out, "conversation.chat.in_progress", chat);

            for (String step : reasoning) {
                JsonObject delta = message(messageId, conversationId, botId, chatId);
                delta.addProperty("reasoning_content", step + "\n");
                event(out, "conversation.message.delta", delta);
                pause();
            }
            for (String piece : pieces(answer)) {
                JsonObject delta = message(messageId, conversationId, botId, chatId);
                delta.addProperty("content", piece);
                event(out, "conversation.message.delta", delta);
                pause();
            }
            JsonObject completed = message(messageId, conversationId, botId, chatId);
            completed.addProperty("content", answer);
            completed.addProperty("reasoning_content", String.join("\n", reasoning));
            event(out, "conversation.message.completed", completed);

            chat.addProperty("status", "completed");
            chat.addProperty("completed_at", System.currentTimeMillis() / 1000);
            JsonObject usage = new JsonObject();
            // Usage is counted in UTF-16 chars of the question and the answer, not in model tokens
            // as Coze reports it. Earlier turns and the reasoning steps add nothing, so a question
            // of 10 chars with an answer of 200 gives token_count 210.
            usage.addProperty("input_count", question.text.length());
            usage.addProperty("output_count", answer.length());
            usage.addProperty("token_count", question.text.length() + answer.length());
            chat.add("usage", usage);
            event(out, "conversation.chat.completed", chat);
            write(out, "event: done\ndata: \"[DONE]\"\n\n");
        }
    }

    private static JsonObject message(String messageId, String conversationId, String botId, String chatId) {
        JsonObject m = new JsonObject();
        m.addProperty("id", messageId);
        m.addProperty("conversation_id", conversationId);
        m.addProperty("bot_id", botId);
        m.addProperty("chat_id", chatId);
        m.addProperty("role", "assistant");
        m.addProperty("type", "answer");
        m.addProperty("content_type", "text");
        return m;
    }

    private static void event(OutputStream out, String name, JsonObject data) throws IOException {
        write(out, "event: " + name + "\ndata: " + StubServer.GSON.toJson(data) + "\n\n");
    }

    private static void write(OutputStream out, String text) throws IOException {
        out.write(text.getBytes(StandardCharsets.UTF_8));
        out.flush();
    }

    private static void pause() {
        try {
            Thread.sleep(DELTA_PAUSE_MS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Text, or object_string items: [{"type":"text","text":..},{"type":"image","file_url"|"file_id":..}]. */
    static Question parseQuestion(JsonObject message, State chat) {
        Question q = new Question();
        String content = string(message, "content");
        if (!"object_string".equals(string(message, "content_type"))) {
            q.text = content.trim();
            return q;
        }
        JsonElement parsed;
        try {
            parsed = JsonParser.parseString(content);
        } catch (RuntimeException e) {
            q.text = content.trim();
            return q;
        }
        if (!parsed.isJsonArray()) return q;
        StringBuilder text = new StringBuilder();
        for (JsonElement e : (JsonArray) parsed) {
            if (!e.isJsonObject()) continue;
            JsonObject item = e.getAsJsonObject();
            String type = string(item, "type");
            if ("text".equals(type)) {
                if (text.length() > 0) text.append('\n');
                text.append(string(item, "text"));
            } else if (item.has("file_id")) {
                UploadedFile f = chat.files.get(string(item, "file_id"));
                q.attachments.add(new String[] {type, f == null ? "file_id " + string(item, "file_id") : f.name + "（" + size(f.bytes) + "）"});
            } else {
                q.attachments.add(new String[] {type, fileName(string(item, "file_url")), string(item, "file_url")});
            }
        }
        q.text = text.toString().trim();
        return q;
    }

    /** Attachments that are this server's own files ({base}files/{key}) get their size, and an image's pixels or a text's words. */
    private static void describeOwnFiles(Store store, Question q) {
        String own = store.baseUrl + "files/";
        for (String[] att : q.attachments) {
            if (att.length < 3 || store.baseUrl.isEmpty() || !att[2].startsWith(own)) continue;
            Store.StoredObject o;
            synchronized (store) {
                o = store.objects.get(URI.create(att[2]).getPath().substring("/files/".length()));
            }
            if (o == null) continue;
            StringBuilder d = new StringBuilder(size((int) o.size));
            try {
                BufferedImage image = ImageIO.read(o.file);
                if (image != null) {
                    d.append("，").append(image.getWidth()).append("×").append(image.getHeight());
                } else if ((o.contentType != null && o.contentType.startsWith("text/")) || att[1].matches(".*\\.(txt|md)")) {
                    String text = new String(java.nio.file.Files.readAllBytes(o.file.toPath()), StandardCharsets.UTF_8).replaceAll("\\s", "");
                    d.append("，").append(text.codePointCount(0, text.length())).append(" 字");
                }
            } catch (IOException ignored) {
                // only the size is told
            }
            att[1] = att[1] + "（" + d + "）";
        }
    }

    /** Character bigrams of the letters, digits and Han characters of text. */
    private static List<String> bigrams(String text) {
        List<String> out = new ArrayList<>();
        int[] cps = text.toLowerCase(Locale.ROOT).codePoints().filter(Character::isLetterOrDigit).toArray();
        for (int i = 0; i + 1 < cps.length; i++) out.add(new String(cps, i, 2));
        return out;
    }

    /** The scripts ({title, content}) that match the question best, by BM25 over character bigrams; none below a score of 1. */
    static List<String[]> bestScripts(String question, List<String[]> scripts, int limit) {
        List<String> query = bigrams(question);
        if (query.isEmpty() || scripts.isEmpty()) return new ArrayList<>();
        List<Map<String, Integer>> tfs = new ArrayList<>();
        Map<String, Integer> df = new HashMap<>();
        double totalLength = 0;
        for (String[] s : scripts) {
            Map<String, Integer> tf = new HashMap<>();
            List<String> terms = bigrams(s[0] + s[0] + s[1]); // the title counts twice
            for (String t : terms) tf.merge(t, 1, Integer::sum);
            for (String t : tf.keySet()) df.merge(t, 1, Integer::sum);
            tfs.add(tf);
            totalLength += terms.size();
        }
        double avg = totalLength / scripts.size();
        List<double[]> scored = new ArrayList<>(); // {score, index}
        for (int i = 0; i < scripts.size(); i++) {
            Map<String, Integer> tf = tfs.get(i);
            int length = tf.values().stream().mapToInt(Integer::intValue).sum();
            double score = 0;
            for (String t : new java.util.LinkedHashSet<>(query)) {
                Integer f = tf.get(t);
                if (f == null) continue;
                int n = df.get(t);
                double idf = Math.log(1 + (scripts.size() - n + 0.5) / (n + 0.5));
                score += idf * f * 2.2 / (f + 1.2 * (0.25 + 0.75 * length / avg));
            }
            if (score >= 1) scored.add(new double[] {score, i});
        }
        scored.sort((x, y) -> Double.compare(y[0], x[0]));
        List<String[]> best = new ArrayList<>();
        for (int i = 0; i < scored.size() && i < limit; i++) best.add(scripts.get((int) scored.get(i)[1]));
        return best;
    }

    /** The reply: the question restated, its key terms, matching scripts, the attachments and the earlier turns. */
    static String composeAnswer(Question q, List<Turn> earlier, List<String> reasoning, List<String[]> scripts) {
        List<String> terms = keyTerms(q.text, 6);
        int earlierQuestions = 0;
        List<String> earlierTerms = new ArrayList<>();
        for (Turn t : earlier) {
            if (!"user".equals(t.role)) continue;
            earlierQuestions++;
            for (String term : keyTerms(t.text, 3)) {
                if (!earlierTerms.contains(term) && !terms.contains(term)) earlierTerms.add(term);
            }
        }

        reasoning.add("读取问题：" + (q.text.isEmpty() ? "（无文字）" : clip(q.text, 40)));
        reasoning.add("提取关键词：" + (terms.isEmpty() ? "无" : String.join("、", terms)));
        reasoning.add("检索脚本库：" + (scripts.isEmpty() ? "没有相近的脚本" : "找到 " + scripts.size() + " 篇相近的脚本"));
        if (!q.attachments.isEmpty()) reasoning.add("整理附件：" + q.attachments.size() + " 个");
        if (earlierQuestions > 0) reasoning.add("结合前 " + earlierQuestions + " 轮对话");

        StringBuilder a = new StringBuilder();
        if (q.text.isEmpty()) {
            a.append("收到你发来的附件。\n\n");
        } else {
            a.append("收到你的问题：\n\n> ").append(q.text.replace("\n", "\n> ")).append("\n\n");
        }
        if (!terms.isEmpty()) {
            a.append("**关键词**：").append(String.join("、", terms)).append("\n\n");
        }
        int chars = q.text.codePointCount(0, q.text.length());
        if (chars > 0) {
            a.append("问题共 ").append(chars).append(" 个字");
            int sentences = q.text.split("[。！？!?.\\n]+").length;
            if (sentences > 1) a.append("，分 ").append(sentences).append(" 句");
            a.append("。\n\n");
        }
        if (!scripts.isEmpty()) {
            a.append("**可参考的脚本**：\n");
            int i = 1;
            for (String[] s : scripts) {
                a.append(i++).append(". 《").append(s[0]).append("》").append(clip(s[1].split("[。！？]")[0], 30)).append('\n');
            }
            a.append('\n');
        }
        if (!q.attachments.isEmpty()) {
            a.append("**附件**：\n");
            int i = 1;
            for (String[] att : q.attachments) {
                a.append(i++).append(". ").append(kindName(att[0])).append("：").append(att[1]).append('\n');
            }
            a.append('\n');
        }
        if (earlierQuestions > 0) {
            a.append("这是本次对话的第 ").append(earlierQuestions + 1).append(" 个问题");
            if (!earlierTerms.isEmpty()) {
                a.append("，前面聊到：").append(String.join("、", earlierTerms.subList(0, Math.min(5, earlierTerms.size()))));
            }
            a.append("。\n");
        } else {
            a.append("这是本次对话的第一个问题。\n");
        }
        return a.toString().trim();
    }

    private static final Set<String> STOP_WORDS = Set.of(
            "the", "and", "for", "you", "are", "with", "this", "that", "what", "how", "please");
    /** Han characters that split a phrase: particles, pronouns and measure words. */
    private static final String STOP_CHARS = "的了是在和与及或把被吗呢吧啊我你他她它们请帮给一个段这那么";

    /**
     * Latin words, and Han phrases (runs between punctuation and the split characters above; long
     * runs cut into four-character pieces), ranked by frequency, then by first position.
     */
    static List<String> keyTerms(String text, int limit) {
        Map<String, Integer> count = new LinkedHashMap<>();
        String lower = text.toLowerCase(Locale.ROOT);
        for (String word : lower.split("[^a-z0-9]+")) {
            if (word.length() >= 3 && !STOP_WORDS.contains(word)) count.merge(word, 1, Integer::sum);
        }
        StringBuilder run = new StringBuilder();
        int[] cps = lower.codePoints().toArray();
        for (int i = 0; i <= cps.length; i++) {
            boolean phrase = i < cps.length && isCjk(cps[i]) && STOP_CHARS.indexOf(cps[i]) < 0;
            if (phrase) {
                run.appendCodePoint(cps[i]);
                continue;
            }
            String r = run.toString();
            int n = r.codePointCount(0, r.length());
            if (n >= 2) {
                int[] rc = r.codePoints().toArray();
                int step = n > 6 ? 4 : n;
                for (int k = 0; k + 1 < n; k += step) {
                    count.merge(new String(rc, k, Math.min(step, n - k)), 1, Integer::sum);
                }
            }
            run.setLength(0);
        }
        List<Map.Entry<String, Integer>> entries = new ArrayList<>(count.entrySet());
        entries.sort((x, y) -> y.getValue() - x.getValue());
        List<String> terms = new ArrayList<>();
        for (Map.Entry<String, Integer> e : entries) {
            if (terms.size() >= limit) break;
            terms.add(e.getKey());
        }
        return terms;
    }

    private static boolean isCjk(int cp) {
        return Character.UnicodeScript.of(cp) == Character.UnicodeScript.HAN;
    }

    private static String kindName(String type) {
        switch (type) {
            case "image": return "图片";
            case "audio": return "音频";
            default: return "文件";
        }
    }

    private static String fileName(String url) {
        if (url == null || url.isEmpty()) return "（无地址）";
        int q = url.indexOf('?');
        String path = q < 0 ? url : url.substring(0, q);
        return path.substring(path.lastIndexOf('/') + 1);
    }

    private static String size(int bytes) {
        if (bytes < 1024) return bytes + " B";
        if (bytes < 1024 * 1024) return String.format(Locale.ROOT, "%.1f KB", bytes / 1024.0);
        return String.format(Locale.ROOT, "%.1f MB", bytes / 1024.0 / 1024.0);
    }

    private static String clip(String text, int max) {
        return text.codePointCount(0, text.length()) <= max
                ? text
                : text.substring(0, text.offsetByCodePoints(0, max)) + "…";
    }

    /** Pieces of 2 to 4 code points, a newline on its own, as a model streams its tokens. */
    static List<String> pieces(String text) {
        List<String> out = new ArrayList<>();
        int[] cps = text.codePoints().toArray();
        int i = 0;
        while (i < cps.length) {
            int step = cps[i] == '\n' ? 1 : 2 + (i % 3);
            int end = Math.min(cps.length, i + step);
            int newline = -1;
            for (int k = i + 1; k < end; k++) {
                if (cps[k] == '\n') {
                    newline = k;
                    break;
                }
            }
            if (newline > 0) end = newline;
            out.add(new String(cps, i, end - i));
            i = end;
        }
        return out;
    }

    private static String string(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? "" : e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    /** Just enough multipart/form-data to find one part by name. */
    static final class Multipart {
        static final class Part {
            final String filename;
            final byte[] content;

            Part(String filename, byte[] content) {
                this.filename = filename;
                this.content = content;
            }
        }

        static Part find(StubServer.Request r, String name) {
            String type = r.header("Content-Type");
            if (type == null) return null;
            int b = type.indexOf("boundary=");
            if (b < 0) return null;
            String boundary = type.substring(b + 9).replace("\"", "").split(";")[0].trim();
            byte[] body = r.body;
            byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
            int pos = indexOf(body, delimiter, 0);
            while (pos >= 0) {
                int headerStart = pos + delimiter.length + 2;
                int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headerStart);
                if (headerEnd < 0) return null;
                String headers = new String(body, headerStart, headerEnd - headerStart, StandardCharsets.UTF_8);
                int next = indexOf(body, ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1), headerEnd + 4);
                if (next < 0) return null;
                if (headers.contains("name=\"" + name + "\"")) {
                    String filename = null;
                    int f = headers.indexOf("filename=\"");
                    if (f >= 0) filename = headers.substring(f + 10, headers.indexOf('"', f + 10));
                    byte[] content = java.util.Arrays.copyOfRange(body, headerEnd + 4, next);
                    return new Part(filename, content);
                }
                pos = next + 2;
            }
            return null;
        }

        private static int indexOf(byte[] data, byte[] pattern, int from) {
            outer:
            for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
                for (int j = 0; j < pattern.length; j++) {
                    if (data[i + j] != pattern[j]) continue outer;
                }
                return i;
            }
            return -1;
        }
    }
}
