/*
 * Part of the backend stand-in (see StubServer): profile, business card, settings and my works.
 */
package com.lorbezo.stub;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class MineRoutes {
    private MineRoutes() {}

    /** shootType of a digital-human work (1 is a camera take). */
    static final int DIGITAL_HUMAN = 2;

    static void register(StubServer server) {
        FileUploads uploads = new FileUploads();

        server.route("PUT", "/app-api/member/user/update", r -> {
            Store.Account a = r.account();
            JsonObject body = r.json();
            String nickname = string(body, "nickname");
            if (nickname != null) {
                nickname = nickname.trim();
                if (nickname.isEmpty()) throw new StubServer.ApiError(400, "昵称不能为空");
                a.nickname = nickname;
            }
            String avatar = string(body, "avatar");
            if (avatar != null) a.avatar = avatar;
            if (body.has("sex") && !body.get("sex").isJsonNull()) a.sex = body.get("sex").getAsInt();
            return null;
        });
        server.route("PUT", "/app-api/member/user-personal-card/update", r -> {
            Store.Account a = r.account();
            // The card is kept as sent; member/user/get hands it back as userPersonalCard.
            Map<String, Object> card = new LinkedHashMap<>();
            for (Map.Entry<String, JsonElement> e : r.json().entrySet()) {
                if (!e.getValue().isJsonNull()) card.put(e.getKey(), e.getValue());
            }
            a.personalCard = card;
            return null;
        });
        server.route("POST", "/app-api/infra/file/upload", r -> {
            r.account();
            FileUploads.Part file = null;
            String path = null;
            for (FileUploads.Part p : FileUploads.parseMultipart(r)) {
                if ("file".equals(p.name)) file = p;
                else if ("path".equals(p.name)) path = new String(p.data, java.nio.charset.StandardCharsets.UTF_8);
            }
            if (file == null || file.data.length == 0) throw new StubServer.ApiError(400, "文件不能为空");
            String name = uploads.save(file.fileName != null ? file.fileName : path, file.contentType, file.data);
            return r.store.baseUrl + FileUploads.PATH_PREFIX.substring(1) + name;
        });
        server.rawRoute("GET", FileUploads.PATH_PREFIX, uploads::serve);
        server.rawRoute("HEAD", FileUploads.PATH_PREFIX, uploads::serve);
        server.route("GET", "/app-api/member/user/delete-user", r -> {
            r.store.deleteAccount(r.account());
            return null;
        });
        server.route("POST", "/app-api/promotion/preference/watermark", r -> {
            Store.Account a = r.account();
            JsonObject body = r.json();
            if (has(body, "hasWatermark")) a.aiWatermark = body.get("hasWatermark").getAsBoolean();
            // A dedicated-customer account's album auto-save stays off.
            if (a.customerCategory != null) return null;
            if (has(body, "autoSaveShotVideoToAlbum")) {
                a.autoSaveShotVideoToAlbum = body.get("autoSaveShotVideoToAlbum").getAsBoolean();
            }
            if (has(body, "autoSaveComposedVideoToAlbum")) {
                a.autoSaveComposedVideoToAlbum = body.get("autoSaveComposedVideoToAlbum").getAsBoolean();
            }
            return null;
        });
        server.route("POST", "/app-api/promotion/scripts/shooted", MineRoutes::shooted);
        server.route("POST", "/app-api/promotion/scripts/videoReportDelete", r -> {
            Store.Account a = r.account();
            JsonObject body = r.json();
            int logId = intOf(body, 0, "logId", "log_id");
            Store.VideoLog log = r.store.videoLogs.get(logId);
            if (log == null || log.accountId != a.id || log.shootStatus == 0) throw new StubServer.ApiError(400, "视频记录不存在");
            if (log.shootType == DIGITAL_HUMAN) {
                // The log of a digital-human task stays (status 0, in neither list), so listing the
                // works does not make it again for the same task.
                log.shootStatus = 0;
            } else {
                r.store.videoLogs.remove(logId);
            }
            return null;
        });
    }

    /**
     * The account's videos with the asked shootStatus (1 pending, 2 published), newest first. Each
     * digital-human task (DigitalHumanRoutes) is a work too: it gets a log of shootType 2 the first
     * time the works are listed, and is listed with the task's state.
     */
    private static Object shooted(StubServer.Request r) {
        Store.Account a = r.account();
        int shootStatus = intOf(r.json(), 1, "shootStatus", "shoot_status");
        Map<Integer, DigitalHumanRoutes.Task> tasks = digitalHumanLogs(r.store, a);
        List<Map<String, Object>> list = new ArrayList<>();
        List<Store.VideoLog> logs = r.store.videoLogsOf(a.id);
        logs.sort(Comparator.comparingLong((Store.VideoLog l) -> l.createTime).thenComparingInt(l -> l.logId).reversed());
        for (Store.VideoLog log : logs) {
            if (log.shootStatus != shootStatus) continue;
            // Published items carry the composed video, pending ones the original take.
            String key = log.videoKeys.get(shootStatus == 2 ? "composed" : "original");
            DigitalHumanRoutes.Task task = tasks.get(log.logId);
            if (task != null && key == null) {
                list.add(digitalHumanProduct(r.store, log, task));
            } else {
                list.add(product(r.store, log, key == null ? "" : r.store.baseUrl + "files/" + key));
            }
        }
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("list", list);
        data.put("total", list.size());
        return data;
    }

    /** The account's digital-human tasks by the logId of their work; a task without one gets it here. */
    private static Map<Integer, DigitalHumanRoutes.Task> digitalHumanLogs(Store store, Store.Account a) {
        Map<Integer, DigitalHumanRoutes.Task> byLog = new LinkedHashMap<>();
        DigitalHumanRoutes.Space space = store.digitalHuman.get(a.id);
        if (space == null) return byLog;
        List<Store.VideoLog> logs = store.videoLogsOf(a.id);
        for (DigitalHumanRoutes.Task task : space.tasks) {
            Store.VideoLog log = null;
            for (Store.VideoLog l : logs) {
                if (l.shootType == DIGITAL_HUMAN && l.scriptId == task.id) log = l;
            }
            if (log == null) {
                log = store.newVideoLog(a.id, task.id, 1);
                log.shootType = DIGITAL_HUMAN;
                log.createTime = task.createTime;
            }
            byLog.put(log.logId, task);
        }
        return byLog;
    }

    /** A digital-human work: its id is the task's (taskInfo and retry take it), with the task's state. */
    private static Map<String, Object> digitalHumanProduct(Store store, Store.VideoLog log, DigitalHumanRoutes.Task task) {
        String videoUrl = task.videos.isEmpty() ? "" : String.valueOf(task.videos.get(0).get("videoUrl"));
        Map<String, Object> m = product(store, log, videoUrl);
        m.put("scriptId", task.scriptId);
        m.put("content", task.text);
        m.put("coverImg", task.coverImg);
        m.put("taskId", task.taskId);
        m.put("taskStatus", task.status);
        m.put("videos", new ArrayList<>(task.videos));
        m.put("digitalHumanSourceType", task.sourceType);
        m.put("errorMessage", task.errorMessage);
        m.put("canRegenerate", task.canRegenerate);
        return m;
    }

    /** A ScriptBean for one video log, every field sent; titles come from the library or the user's script. */
    private static Map<String, Object> product(Store store, Store.VideoLog log, String videoUrl) {
        String title = null, subTitle = null, content = null, scriptType = null;
        ContentRoutes.Script script = store.content.script(log.scriptId);
        Store.UserScript own = store.userScripts.get(log.scriptId);
        if (log.shootType != DIGITAL_HUMAN && script != null) {
            title = script.title;
            subTitle = script.subTitle;
            content = script.content;
        } else if (log.shootType != DIGITAL_HUMAN && own != null && own.accountId == log.accountId) {
            title = own.title;
            subTitle = own.subTitle;
            content = own.content;
            // "text" or "video": the user's own scripts, which can't join the shooting plan
            scriptType = own.source;
        }
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", log.scriptId);
        m.put("categoryId", script == null ? 0 : script.categoryId);
        m.put("tags", new ArrayList<>());
        m.put("categories", new ArrayList<>());
        m.put("title", title);
        m.put("imgUrlContent", null);
        m.put("subTitle", subTitle);
        m.put("showTitle", null);
        m.put("imgUrl", videoUrl);
        m.put("coverImg", null);
        m.put("content", content);
        m.put("isAgent", false);
        m.put("inAgent", false);
        m.put("createTime", log.createTime);
        m.put("logId", log.logId);
        m.put("scriptStatus", null);
        m.put("scriptType", scriptType);
        m.put("shootType", log.shootType);
        m.put("taskId", "");
        m.put("taskStatus", null);
        m.put("scriptId", log.scriptId);
        m.put("videos", new ArrayList<>());
        m.put("displayImgUrl", null);
        m.put("hotLabel", null);
        m.put("likeCount", 0);
        m.put("digitalHumanSourceType", null);
        m.put("errorMessage", null);
        m.put("canRegenerate", 0);
        m.put("style", null);
        m.put("styleName", null);
        m.put("auditStatus", null);
        return m;
    }

    private static boolean has(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull();
    }

    private static String string(JsonObject o, String key) {
        return has(o, key) ? o.get(key).getAsString() : null;
    }

    /** The first of the given keys that is present, as an int (the app sends camel or snake case). */
    private static int intOf(JsonObject o, int fallback, String... keys) {
        for (String k : keys) {
            if (has(o, k)) return o.get(k).getAsInt();
        }
        return fallback;
    }
}
