/*
 * Part of the backend stand-in (see StubServer): smart editor: styling tasks, titles, covers and segmentation.
 */
package com.lorbezo.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;

public final class EditorRoutes {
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

    /** Editor state of one server: styling tasks and titles. */
    public static final class State {
        public final Map<String, Task> tasks = new HashMap<>();
        public final Map<Integer, Map<String, Object>> titles = new HashMap<>();
    }

    public static final class Task {
        public final String executeId;
        public final int userId;
        public final String output;
        public int polls;

        Task(String executeId, int userId, String output) {
            this.executeId = executeId;
            this.userId = userId;
            this.output = output;
        }
    }

    private static final Map<Store, State> STATES = new WeakHashMap<>();

    public static State state(Store store) {
        synchronized (STATES) {
            return STATES.computeIfAbsent(store, s -> new State());
        }
    }

    static void register(StubServer server) {
        registerCoverRoutes(server);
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
            java.util.regex.Matcher emphasis = EMPHASIS_WORDS.matcher(text);
            if (emphasis.find()) {
                // the word found is highlighted in the line's own subtitle layer
                Map<String, Object> highlight = new LinkedHashMap<>();
                highlight.put("textColor", "#FFE500");
                Map<String, Object> style = new LinkedHashMap<>();
                style.put("text", emphasis.group());
                style.put("highlight", highlight);
                Map<String, Object> layer = new LinkedHashMap<>();
                layer.put("text", text);
                layer.put("styles", List.of(style));
                line.put("layerContents", List.of(layer));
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

    // ---------------------------------------------------------------------------------------------
    // Covers: templates (promotion/video-cover/page, /get), the files they point at, and the
    // portrait cut-out (promotion/image-seg/segment-body).

    /** Files this part serves under /editor-files/: template PAGs and thumbnails, cut-outs. */
    private static final Map<String, byte[]> FILES = new ConcurrentHashMap<>();
    private static final String FILES_PREFIX = "/editor-files/";
    private static final int COVER_W = 720;
    private static final int COVER_H = 960;

    /** A cover template: its PAG layers (stand-in JSON format, see org.libpag.PAGFile) and configs. */
    private static final class CoverFixture {
        final int id;
        final String name;
        final int sort;
        final long createTime;
        final Color background;
        final List<JsonObject> layers = new ArrayList<>();
        final List<JsonObject> configs = new ArrayList<>();

        CoverFixture(int id, String name, int sort, Color background) {
            this.id = id;
            this.name = name;
            this.sort = sort;
            this.createTime = 1_735_689_600_000L + id * 86_400_000L;
            this.background = background;
        }

        CoverFixture text(int editableIndex, String fieldName, String text, int x, int y, int w, int h, String color) {
            JsonObject layer = area(new JsonObject(), x, y, w, h);
            layer.addProperty("name", fieldName);
            layer.addProperty("type", "text");
            layer.addProperty("editableIndex", editableIndex);
            layer.addProperty("text", text);
            layer.addProperty("fillColor", color);
            layers.add(layer);
            configs.add(config(editableIndex, fieldName, "text", null));
            return this;
        }

        CoverFixture image(int editableIndex, String fieldName, int x, int y, int w, int h, Integer stroke) {
            JsonObject layer = area(new JsonObject(), x, y, w, h);
            layer.addProperty("name", fieldName);
            layer.addProperty("type", "image");
            layer.addProperty("editableIndex", editableIndex);
            layers.add(layer);
            configs.add(config(editableIndex, fieldName, "image", stroke));
            return this;
        }

        private static JsonObject area(JsonObject layer, int x, int y, int w, int h) {
            layer.addProperty("x", x);
            layer.addProperty("y", y);
            layer.addProperty("width", w);
            layer.addProperty("height", h);
            return layer;
        }

        private JsonObject config(int pagIndex, String fieldName, String coverType, Integer stroke) {
            JsonObject c = new JsonObject();
            c.addProperty("coverId", id);
            c.addProperty("pagIndex", pagIndex);
            c.addProperty("fieldName", fieldName);
            c.addProperty("defaultValue", "");
            c.addProperty("coverType", coverType);
            if (stroke != null) c.addProperty("stroke", stroke);
            else c.add("stroke", JsonNull.INSTANCE);
            return c;
        }

        /**
         * Serializes the layout as JSON text with width, height, duration, frame rate and a layer
         * list; real PAG files read by libpag use a binary format, so only a reader that expects
         * this JSON layout can load these bytes.
         */
        byte[] pagBytes() {
            JsonObject pag = new JsonObject();
            pag.addProperty("width", COVER_W);
            pag.addProperty("height", COVER_H);
            pag.addProperty("duration", 3_000_000L);
            pag.addProperty("frameRate", 30);
            JsonArray array = new JsonArray();
            layers.forEach(array::add);
            pag.add("layers", array);
            return StubServer.GSON.toJson(pag).getBytes(StandardCharsets.UTF_8);
        }

        /** A thumbnail of the layout: background colour, image areas hatched, text areas as bars. */
        byte[] thumbnail() throws IOException {
            int w = COVER_W / 4;
            int h = COVER_H / 4;
            BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = img.createGraphics();
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g.setColor(background);
            g.fillRect(0, 0, w, h);
            for (JsonObject layer : layers) {
                int x = layer.get("x").getAsInt() / 4;
                int y = layer.get("y").getAsInt() / 4;
                int lw = layer.get("width").getAsInt() / 4;
                int lh = layer.get("height").getAsInt() / 4;
                if ("image".equals(layer.get("type").getAsString())) {
                    g.setColor(background.darker());
                    g.fillRect(x, y, lw, lh);
                    g.setColor(background.brighter());
                    g.setStroke(new BasicStroke(1f));
                    g.setClip(x, y, lw, lh);
                    for (int d = 0; d < lw + lh; d += 8) g.drawLine(x + d, y, x + d - lh, y + lh);
                    g.setClip(null);
                } else {
                    g.setColor(Color.decode(layer.get("fillColor").getAsString()));
                    g.fillRoundRect(x + lw / 8, y + lh / 4, lw * 3 / 4, Math.max(2, lh / 2), 6, 6);
                }
            }
            g.dispose();
            return png(img);
        }

        JsonObject json(String baseUrl, boolean withConfigs) {
            JsonObject t = new JsonObject();
            t.addProperty("id", id);
            t.addProperty("name", name);
            t.addProperty("imgUrl", fileUrl(baseUrl, "cover/cover_" + id + ".png"));
            t.addProperty("pagUrl", fileUrl(baseUrl, "cover/cover_" + id + ".pag"));
            t.addProperty("sort", sort);
            t.addProperty("createTime", createTime);
            JsonArray array = new JsonArray();
            if (withConfigs) configs.forEach(array::add);
            t.add("configs", array);
            return t;
        }
    }

    private static final List<CoverFixture> COVERS = new ArrayList<>();

    static {
        COVERS.add(new CoverFixture(1, "大标题", 1, new Color(0x1B243E))
                .text(0, "title", "我的视频标题", 60, 360, 600, 160, "#FFFFFF")
                .text(1, "subtitle", "副标题", 60, 540, 600, 80, "#FFD54F")
                .text(2, "name", "作者", 60, 820, 600, 70, "#FFFFFF"));
        COVERS.add(new CoverFixture(2, "人物封面", 2, new Color(0x7514FF))
                .image(0, "background", 0, 0, COVER_W, COVER_H, null)
                .image(1, "person", 0, 160, COVER_W, 800, 1)
                .text(0, "title(0,8)", "标题前八个字", 40, 40, 640, 120, "#FFFFFF")
                .text(1, "title(8,)", "标题其余部分", 40, 170, 640, 80, "#FFEB3B"));
        COVERS.add(new CoverFixture(3, "标签封面", 3, new Color(0xF5F6F9))
                .image(0, "background", 0, 0, COVER_W, COVER_H, null)
                .text(0, "title", "标题", 60, 300, 600, 140, "#1B243E")
                .text(1, "tags[0]", "标签一", 60, 480, 280, 70, "#7514FF")
                .text(2, "tags[1]", "标签二", 380, 480, 280, 70, "#7514FF")
                .text(3, "categories[0]", "分类", 60, 600, 600, 70, "#333333"));
        for (CoverFixture c : COVERS) {
            FILES.put("cover/cover_" + c.id + ".pag", c.pagBytes());
            try {
                FILES.put("cover/cover_" + c.id + ".png", c.thumbnail());
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    static void registerCoverRoutes(StubServer server) {
        server.route("POST", "/app-api/promotion/video-cover/page", r -> {
            r.account();
            JsonObject body = r.json();
            int pageNum = Math.max(1, body.has("pageNum") ? body.get("pageNum").getAsInt() : 1);
            int pageSize = Math.max(1, body.has("pageSize") ? body.get("pageSize").getAsInt() : 10);
            List<CoverFixture> sorted = new ArrayList<>(COVERS);
            sorted.sort((a, b) -> Integer.compare(a.sort, b.sort));
            JsonArray list = new JsonArray();
            int from = (pageNum - 1) * pageSize;
            for (int i = from; i < Math.min(sorted.size(), from + pageSize); i++) {
                list.add(sorted.get(i).json(r.store.baseUrl, false));
            }
            Map<String, Object> data = new LinkedHashMap<>();
            data.put("list", list);
            data.put("total", sorted.size());
            return data;
        });
        server.route("POST", "/app-api/promotion/video-cover/get", r -> {
            r.account();
            JsonObject body = r.json();
            int id = body.has("id") && !body.get("id").isJsonNull() ? body.get("id").getAsInt() : 0;
            for (CoverFixture c : COVERS) {
                if (c.id == id) return c.json(r.store.baseUrl, true);
            }
            throw new StubServer.ApiError(404, "封面模板不存在");
        });
        server.rawRoute("GET", FILES_PREFIX, (r, exchange) -> {
            byte[] bytes = FILES.get(r.path.substring(FILES_PREFIX.length()));
            if (bytes == null) {
                StubServer.send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            } else {
                String type = r.path.endsWith(".png") ? "image/png" : "application/octet-stream";
                StubServer.send(exchange, 200, type, bytes);
            }
        });
        // A raw route: fetching the uploaded image from this server must not hold the store lock.
        server.rawRoute("POST", "/app-api/promotion/image-seg/segment-body", EditorRoutes::segmentBody);
    }

    private static void segmentBody(StubServer.Request r, HttpExchange exchange) throws IOException {
        JsonObject envelope = new JsonObject();
        try {
            synchronized (r.store) {
                r.account();
            }
            JsonObject body = r.json();
            String imageUrl = body.has("imageUrl") && !body.get("imageUrl").isJsonNull() ? body.get("imageUrl").getAsString() : "";
            boolean crop = body.has("returnForm") && "crop".equals(body.get("returnForm").getAsString());
            BufferedImage source = fetchImage(r.store.baseUrl, imageUrl);
            BufferedImage cutOut = cutOut(source, crop);
            String key = "segment/" + UUID.randomUUID().toString().replace("-", "") + ".png";
            FILES.put(key, png(cutOut));
            JsonObject data = new JsonObject();
            data.addProperty("resultImageUrl", fileUrl(r.store.baseUrl, key));
            data.addProperty("status", "SUCCESS");
            data.addProperty("message", "");
            envelope.addProperty("code", 0);
            envelope.addProperty("msg", "");
            envelope.add("data", data);
        } catch (StubServer.ApiError e) {
            envelope.addProperty("code", e.code);
            envelope.addProperty("msg", e.getMessage());
            envelope.add("data", JsonNull.INSTANCE);
        }
        StubServer.send(exchange, 200, "application/json;charset=UTF-8",
                StubServer.GSON.toJson(envelope).getBytes(StandardCharsets.UTF_8));
    }

    /** Only images this server itself serves are fetched (over loopback). */
    private static BufferedImage fetchImage(String baseUrl, String imageUrl) {
        if (imageUrl.isEmpty()) throw new StubServer.ApiError(400, "imageUrl 不能为空");
        if (baseUrl.isEmpty() || !imageUrl.startsWith(baseUrl)) throw new StubServer.ApiError(400, "图片地址不可访问");
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(imageUrl).openConnection();
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(10000);
            try {
                if (connection.getResponseCode() != 200) throw new StubServer.ApiError(400, "图片下载失败: HTTP " + connection.getResponseCode());
                byte[] bytes;
                try (InputStream in = connection.getInputStream()) {
                    bytes = in.readAllBytes();
                }
                BufferedImage img = ImageIO.read(new ByteArrayInputStream(bytes));
                if (img == null) throw new StubServer.ApiError(400, "无法识别的图片格式");
                return img;
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            throw new StubServer.ApiError(400, "图片下载失败: " + e.getMessage());
        }
    }

    /**
     * Foreground/background separation: the background colour is the per-channel median of the
     * border pixels; a pixel is foreground when its distance from it exceeds a threshold taken
     * from the border's own spread (at least 40). The largest connected foreground region is kept, its edge
     * softened with a 3x3 box blur of the mask, and the result returned as ARGB (cropped to the
     * region's bounds when asked).
     */
    static BufferedImage cutOut(BufferedImage src, boolean crop) {
        int w = src.getWidth();
        int h = src.getHeight();
        int[] rgb = src.getRGB(0, 0, w, h, null, 0, w);
        int borderCount = 2 * w + 2 * Math.max(0, h - 2);
        int[] rs = new int[borderCount];
        int[] gs = new int[borderCount];
        int[] bs = new int[borderCount];
        int n = 0;
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                if (y != 0 && y != h - 1 && x != 0 && x != w - 1) continue;
                int c = rgb[y * w + x];
                rs[n] = (c >> 16) & 0xFF;
                gs[n] = (c >> 8) & 0xFF;
                bs[n] = c & 0xFF;
                n++;
            }
        }
        int br = median(rs, n);
        int bg = median(gs, n);
        int bb = median(bs, n);
        // Median and median absolute deviation, so a subject touching the border (a portrait cut
        // off at the bottom) does not raise the threshold.
        int[] borderDistances = new int[n];
        for (int i = 0; i < n; i++) borderDistances[i] = (int) Math.round(distance(rs[i], gs[i], bs[i], br, bg, bb));
        int medianDistance = median(borderDistances, n);
        int[] deviations = new int[n];
        for (int i = 0; i < n; i++) deviations[i] = Math.abs(borderDistances[i] - medianDistance);
        double threshold = Math.max(40, medianDistance + 3 * 1.4826 * median(deviations, n));

        boolean[] fg = new boolean[w * h];
        for (int i = 0; i < w * h; i++) {
            int c = rgb[i];
            fg[i] = distance((c >> 16) & 0xFF, (c >> 8) & 0xFF, c & 0xFF, br, bg, bb) > threshold;
        }
        boolean[] keep = largestComponent(fg, w, h);

        // Soft edge: 3x3 box average of the kept mask.
        int[] alpha = new int[w * h];
        int minX = w, minY = h, maxX = -1, maxY = -1;
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int count = 0, on = 0;
                for (int dy = -1; dy <= 1; dy++) {
                    for (int dx = -1; dx <= 1; dx++) {
                        int xx = x + dx, yy = y + dy;
                        if (xx < 0 || yy < 0 || xx >= w || yy >= h) continue;
                        count++;
                        if (keep[yy * w + xx]) on++;
                    }
                }
                int a = on * 255 / count;
                alpha[y * w + x] = a;
                if (a > 0) {
                    minX = Math.min(minX, x);
                    minY = Math.min(minY, y);
                    maxX = Math.max(maxX, x);
                    maxY = Math.max(maxY, y);
                }
            }
        }
        if (maxX < 0) throw new StubServer.ApiError(1, "未检测到人像");
        int ox = crop ? minX : 0;
        int oy = crop ? minY : 0;
        int ow = crop ? maxX - minX + 1 : w;
        int oh = crop ? maxY - minY + 1 : h;
        BufferedImage out = new BufferedImage(ow, oh, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < oh; y++) {
            for (int x = 0; x < ow; x++) {
                int i = (y + oy) * w + (x + ox);
                out.setRGB(x, y, (alpha[i] << 24) | (rgb[i] & 0xFFFFFF));
            }
        }
        return out;
    }

    private static boolean[] largestComponent(boolean[] fg, int w, int h) {
        int[] label = new int[w * h];
        int best = 0, bestSize = 0, next = 0;
        ArrayDeque<Integer> queue = new ArrayDeque<>();
        for (int start = 0; start < w * h; start++) {
            if (!fg[start] || label[start] != 0) continue;
            next++;
            int size = 0;
            label[start] = next;
            queue.add(start);
            while (!queue.isEmpty()) {
                int p = queue.poll();
                size++;
                int x = p % w, y = p / w;
                int[] neighbours = {x > 0 ? p - 1 : -1, x < w - 1 ? p + 1 : -1, y > 0 ? p - w : -1, y < h - 1 ? p + w : -1};
                for (int q : neighbours) {
                    if (q >= 0 && fg[q] && label[q] == 0) {
                        label[q] = next;
                        queue.add(q);
                    }
                }
            }
            if (size > bestSize) {
                bestSize = size;
                best = next;
            }
        }
        boolean[] keep = new boolean[w * h];
        for (int i = 0; i < w * h; i++) keep[i] = best != 0 && label[i] == best;
        return keep;
    }

    private static int median(int[] values, int n) {
        if (n == 0) return 0;
        int[] copy = Arrays.copyOf(values, n);
        Arrays.sort(copy);
        return copy[n / 2];
    }

    private static double distance(int r, int g, int b, int r0, int g0, int b0) {
        int dr = r - r0, dg = g - g0, db = b - b0;
        return Math.sqrt(dr * dr + dg * dg + db * db);
    }

    private static String fileUrl(String baseUrl, String key) {
        return baseUrl + FILES_PREFIX.substring(1) + key;
    }

    private static byte[] png(BufferedImage img) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }
}
