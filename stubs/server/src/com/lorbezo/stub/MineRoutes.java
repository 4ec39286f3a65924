/*
 * Part of the backend stand-in (see StubServer): profile, business card, settings and my works.
 */
package com.lorbezo.stub;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class MineRoutes {
    private MineRoutes() {}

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
            if (log == null || log.accountId != a.id) throw new StubServer.ApiError(400, "视频记录不存在");
            r.store.videoLogs.remove(logId);
            return null;
        });
    }

    /** The account's videos with the asked shootStatus (1 pending, 2 published), newest first. */
    private static Object shooted(StubServer.Request r) {
        Store.Account a = r.account();
        int shootStatus = intOf(r.json(), 1, "shootStatus", "shoot_status");
        List<Map<String, Object>> list = new ArrayList<>();
        List<Store.VideoLog> logs = r.store.videoLogsOf(a.id);
        for (int i = logs.size() - 1; i >= 0; i--) {
            Store.VideoLog log = logs.get(i);
            if (log.shootStatus != shootStatus) continue;
            // Published items carry the composed video, pending ones the original take.
            String key = log.videoKeys.get(shootStatus == 2 ? "composed" : "original");
            list.add(product(log, key == null ? "" : r.store.baseUrl + "files/" + key));
        }
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("list", list);
        data.put("total", list.size());
        return data;
    }

    /** A ScriptBean for one video log, every field sent. */
    private static Map<String, Object> product(Store.VideoLog log, String videoUrl) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", log.scriptId);
        m.put("categoryId", 0);
        m.put("tags", new ArrayList<>());
        m.put("categories", new ArrayList<>());
        m.put("title", null);
        m.put("imgUrlContent", null);
        m.put("subTitle", null);
        m.put("showTitle", null);
        m.put("imgUrl", videoUrl);
        m.put("coverImg", null);
        m.put("content", null);
        m.put("isAgent", false);
        m.put("inAgent", false);
        m.put("createTime", log.createTime);
        m.put("logId", log.logId);
        m.put("scriptStatus", null);
        m.put("scriptType", null);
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
