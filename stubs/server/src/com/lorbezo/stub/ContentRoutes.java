/*
 * Part of the backend stand-in (see StubServer): home feed, script library, search, script detail, shooting plan and custom scripts.
 *
 * The library (categories with children, scripts with titles, tags, content and status) is read from
 * stubs/server/library.json into Store.content; every answer is computed from it and the request:
 * paging, keyword search, each account's shooting plan and custom scripts. Pictures and banner
 * pages are drawn and served by the stand-in itself under /content/.
 */
package com.lorbezo.stub;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;

final class ContentRoutes {
    private ContentRoutes() {}

    /** Code of scripts/canShoot when the free uses are spent and there is no paid VIP. */
    static final int TIMES_USED_UP_SHOOT = 1013020004;
    /** Code of scripts/get for the same case. */
    static final int TIMES_USED_UP_VIEW = 1013020003;
    /** Code of scripts/canShoot when an exclusive VIP picks a script outside its own category. */
    static final int CUSTOMER_SCRIPTS_ONLY = 1015028003;
    /** Name of the primary category the home tab's hot spot entries open. */
    static final String HOTSPOT_CATEGORY = "热点与政策";

    static void register(StubServer server) {
        server.route("GET", "/app-api/promotion/index/list", r -> homeList(r));
        server.route("GET", "/app-api/promotion/article-category/all", r -> categories(r));
        server.route("POST", "/app-api/promotion/scripts/page", r -> scriptPage(r));
        server.route("POST", "/app-api/promotion/scripts/search", r -> scriptSearch(r));
        server.route("GET", "/app-api/promotion/scripts/get", r -> scriptGet(r));
        server.route("POST", "/app-api/promotion/scripts/like", r -> {
            Store.Account a = r.account();
            Script s = library(r).requireScript(intField(r.json(), 0, "id"));
            library(r).plan(a).remove(s.id);
            library(r).plan(a).add(s.id);
            return null;
        });
        server.route("POST", "/app-api/promotion/scripts/removeScript", r -> {
            Store.Account a = r.account();
            library(r).plan(a).remove(intField(r.json(), 0, "id"));
            return planList(r, a);
        });
        server.route("POST", "/app-api/promotion/scripts/scriptAgent", r -> planList(r, r.account()));
        server.route("POST", "/app-api/promotion/scripts/canShoot", r -> canShoot(r));
        server.route("GET", "/app-api/promotion/user-script/page", r -> userScriptPage(r));
        server.route("POST", "/app-api/promotion/user-script/create", r -> userScriptCreate(r));
        server.route("DELETE", "/app-api/promotion/user-script/deleteBatch", r -> userScriptDelete(r));
        server.rawRoute("GET", "/content/img/", ContentRoutes::image);
        server.rawRoute("GET", "/content/page/", ContentRoutes::page);
    }

    // ------------------------------------------------------------------ state

    static final class Category {
        final int id;
        final String name;
        final int parentId;
        final List<Category> children = new ArrayList<>();

        Category(int id, String name, int parentId) {
            this.id = id;
            this.name = name;
            this.parentId = parentId;
        }
    }

    static final class Script {
        final int id;
        final int categoryId;
        final String title;
        final String subTitle;
        final List<String> tags;
        final String hotLabel;
        final int baseLikes;
        final String content;
        final long createTime;
        /** scriptStatus: 1 normal, 3 being optimised, 4 no longer valid. */
        final int status;

        Script(int id, int categoryId, String title, String subTitle, List<String> tags, String hotLabel,
               int baseLikes, long createTime, String content, int status) {
            this.id = id;
            this.categoryId = categoryId;
            this.title = title;
            this.subTitle = subTitle;
            this.tags = tags;
            this.hotLabel = hotLabel;
            this.baseLikes = baseLikes;
            this.createTime = createTime;
            this.content = content;
            this.status = status;
        }
    }

    static final class Banner {
        final int id;
        final String title;
        final String text;

        Banner(int id, String title, String text) {
            this.id = id;
            this.title = title;
            this.text = text;
        }
    }

    /** The library's categories, scripts and banners (run from the project folder, as the tests are). */
    static final File DATA_FILE = new File("stubs/server/library.json");

    /** The script library and what each account keeps in it. */
    static final class Library {
        final List<Category> primaries = new ArrayList<>();
        final Map<Integer, Category> categoryById = new HashMap<>();
        final List<Script> scripts = new ArrayList<>();
        final List<Banner> banners = new ArrayList<>();
        /** Shooting plan of each account: script ids in the order they were added. */
        final Map<Integer, LinkedHashSet<Integer>> plans = new HashMap<>();
        /** Library scripts are dated one day apart, the first one yesterday. */
        private final long createdAt = System.currentTimeMillis();

        Library() {
            JsonObject data;
            try (Reader in = Files.newBufferedReader(DATA_FILE.toPath(), StandardCharsets.UTF_8)) {
                data = JsonParser.parseReader(in).getAsJsonObject();
            } catch (IOException e) {
                throw new UncheckedIOException("script library " + DATA_FILE.getAbsolutePath(), e);
            }
            for (JsonElement e : data.getAsJsonArray("categories")) {
                JsonObject c = e.getAsJsonObject();
                Category p = new Category(c.get("id").getAsInt(), c.get("name").getAsString(), 0);
                for (JsonElement ce : c.getAsJsonArray("children")) {
                    JsonObject child = ce.getAsJsonObject();
                    Category sub = new Category(child.get("id").getAsInt(), child.get("name").getAsString(), p.id);
                    p.children.add(sub);
                    categoryById.put(sub.id, sub);
                }
                primaries.add(p);
                categoryById.put(p.id, p);
            }
            for (JsonElement e : data.getAsJsonArray("scripts")) {
                JsonObject o = e.getAsJsonObject();
                List<String> tags = new ArrayList<>();
                for (JsonElement t : o.getAsJsonArray("tags")) tags.add(t.getAsString());
                int id = scripts.size() + 1;
                scripts.add(new Script(id, o.get("categoryId").getAsInt(), o.get("title").getAsString(),
                    o.get("subTitle").getAsString(), tags, o.has("hotLabel") ? o.get("hotLabel").getAsString() : null,
                    o.get("likes").getAsInt(), createdAt - id * 86_400_000L, o.get("content").getAsString(),
                    o.has("status") ? o.get("status").getAsInt() : 1));
            }
            for (JsonElement e : data.getAsJsonArray("banners")) {
                JsonObject o = e.getAsJsonObject();
                banners.add(new Banner(banners.size() + 1, o.get("title").getAsString(), o.get("text").getAsString()));
            }
        }

        Script script(int id) {
            for (Script s : scripts) if (s.id == id) return s;
            return null;
        }

        Script requireScript(int id) {
            Script s = script(id);
            if (s == null) throw new StubServer.ApiError(404, "脚本不存在");
            return s;
        }

        LinkedHashSet<Integer> plan(Store.Account a) {
            return plans.computeIfAbsent(a.id, k -> new LinkedHashSet<>());
        }

        /** Base heat plus one for every account that has the script in its plan. */
        int likeCount(Script s) {
            int n = s.baseLikes;
            for (Set<Integer> plan : plans.values()) if (plan.contains(s.id)) n++;
            return n;
        }

        /** The script's category and everything under it. */
        Set<Integer> categoryIds(int id) {
            Set<Integer> ids = new HashSet<>();
            Category c = categoryById.get(id);
            if (c == null) return ids;
            ids.add(c.id);
            for (Category child : c.children) ids.add(child.id);
            return ids;
        }

        List<String> categoryPath(int categoryId) {
            List<String> names = new ArrayList<>();
            Category c = categoryById.get(categoryId);
            if (c == null) return names;
            Category parent = categoryById.get(c.parentId);
            if (parent != null && c.parentId != 0) names.add(parent.name);
            names.add(c.name);
            return names;
        }
    }

    static Library library(StubServer.Request r) {
        return r.store.content;
    }

    // ------------------------------------------------------------------ routes

    static Object homeList(StubServer.Request r) {
        Library lib = library(r);
        Store.Account a = r.optionalAccount();
        List<Object> sections = new ArrayList<>();

        List<Object> bannerList = new ArrayList<>();
        for (Banner b : lib.banners) {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("picUrl", r.store.baseUrl + "content/img/banner-" + b.id + ".png");
            m.put("url", r.store.baseUrl + "content/page/banner-" + b.id + ".html");
            bannerList.add(m);
        }
        sections.add(section("banner", bannerList, null));

        Set<Integer> hotspotIds = new HashSet<>();
        for (Category p : lib.primaries) {
            if (p.name.equals(HOTSPOT_CATEGORY)) hotspotIds.addAll(lib.categoryIds(p.id));
        }
        List<Script> newest = new ArrayList<>(lib.scripts);
        newest.sort(Comparator.comparingLong((Script s) -> s.createTime).reversed());

        List<Object> oneClick = new ArrayList<>();
        List<Object> hotspot = new ArrayList<>();
        for (Script s : newest) {
            if (hotspotIds.contains(s.categoryId)) {
                if (hotspot.size() < 5) hotspot.add(scriptJson(r, s, a));
            } else if (oneClick.size() < 6) {
                oneClick.add(scriptJson(r, s, a));
            }
        }
        List<Script> hottest = new ArrayList<>(lib.scripts);
        hottest.sort(Comparator.comparingInt(lib::likeCount).reversed());
        List<Object> hotList = new ArrayList<>();
        for (Script s : hottest.subList(0, Math.min(10, hottest.size()))) hotList.add(scriptJson(r, s, a));

        sections.add(section("one_click", null, oneClick));
        sections.add(section("hotspot", null, hotspot));
        sections.add(section("hotlist", null, hotList));
        return sections;
    }

    private static Map<String, Object> section(String type, List<Object> banners, List<Object> scripts) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("type", type);
        m.put("style", "");
        m.put("bannerList", banners);
        m.put("scripts", scripts);
        return m;
    }

    static Object categories(StubServer.Request r) {
        List<Object> out = new ArrayList<>();
        for (Category p : library(r).primaries) {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("id", p.id);
            m.put("name", p.name);
            m.put("picUrl", r.store.baseUrl + "content/img/category-" + p.id + ".png");
            List<Object> children = new ArrayList<>();
            for (Category c : p.children) {
                Map<String, Object> cm = new LinkedHashMap<>();
                cm.put("id", c.id);
                cm.put("name", c.name);
                cm.put("parentId", c.parentId);
                cm.put("picUrl", r.store.baseUrl + "content/img/category-" + c.id + ".png");
                children.add(cm);
            }
            m.put("children", children);
            out.add(m);
        }
        return out;
    }

    /** Material{pageNo, pageSize, categoryIds "1,2"}; the app also sends the ids as categoryGroups. */
    static Object scriptPage(StubServer.Request r) {
        JsonObject body = r.json();
        Library lib = library(r);
        String ids = stringField(body, "", "categoryIds", "categoryGroups");
        Set<Integer> wanted = new HashSet<>();
        for (String part : ids.split(",")) {
            String t = part.trim();
            if (t.isEmpty()) continue;
            try {
                int id = Integer.parseInt(t);
                // 0 and below stand for "all categories".
                if (id > 0) wanted.addAll(lib.categoryIds(id));
            } catch (NumberFormatException ignored) {
                // not a category id
            }
        }
        List<Script> matches = new ArrayList<>();
        for (Script s : lib.scripts) {
            if (wanted.isEmpty() || wanted.contains(s.categoryId)) matches.add(s);
        }
        matches.sort(Comparator.comparingLong((Script s) -> s.createTime).reversed());
        return page(r, matches, body, 20);
    }

    /** SearchBean{pageNo, pageSize, keyword}; the app also sends the keyword as tapKey. */
    static Object scriptSearch(StubServer.Request r) {
        JsonObject body = r.json();
        Library lib = library(r);
        String keyword = stringField(body, "", "keyword", "tapKey").trim().toLowerCase(Locale.ROOT);
        List<Script> matches = new ArrayList<>();
        if (!keyword.isEmpty()) {
            for (Script s : lib.scripts) {
                StringBuilder text = new StringBuilder(s.title).append(' ').append(s.subTitle).append(' ').append(s.content);
                for (String tag : s.tags) text.append(' ').append(tag);
                for (String name : lib.categoryPath(s.categoryId)) text.append(' ').append(name);
                if (text.toString().toLowerCase(Locale.ROOT).contains(keyword)) matches.add(s);
            }
        }
        // Title matches first, then newest.
        matches.sort(Comparator.comparing((Script s) -> !s.title.toLowerCase(Locale.ROOT).contains(keyword))
            .thenComparing(Comparator.comparingLong((Script s) -> s.createTime).reversed()));
        return page(r, matches, body, 15);
    }

    private static Object page(StubServer.Request r, List<Script> matches, JsonObject body, int defaultSize) {
        int pageNo = Math.max(1, intField(body, 1, "pageNo"));
        int pageSize = intField(body, defaultSize, "pageSize");
        if (pageSize <= 0) pageSize = defaultSize;
        Store.Account a = r.optionalAccount();
        List<Object> list = new ArrayList<>();
        int from = (pageNo - 1) * pageSize;
        for (int i = from; i < matches.size() && i < from + pageSize; i++) {
            list.add(scriptJson(r, matches.get(i), a));
        }
        return scriptList(list, matches.size());
    }

    static Object scriptGet(StubServer.Request r) {
        String id = r.param("id");
        Script s;
        try {
            s = library(r).requireScript(Integer.parseInt(id == null ? "" : id.trim()));
        } catch (NumberFormatException e) {
            throw new StubServer.ApiError(400, "参数错误");
        }
        Store.Account a = r.optionalAccount();
        if (a != null && timesUsedUp(a)) {
            throw new StubServer.ApiError(TIMES_USED_UP_VIEW, "您的次数已用完，开通会员解锁拍摄");
        }
        return scriptJson(r, s, a);
    }

    /** Whether shooting is allowed; uses are counted where a take is reported, not here. */
    static Object canShoot(StubServer.Request r) {
        Store.Account a = r.account();
        int id = intField(r.json(), 0, "id");
        Library lib = library(r);
        boolean own = false;
        Store.UserScript mineScript = r.store.userScripts.get(id);
        own = mineScript != null && mineScript.accountId == a.id;
        Map<String, Object> result = new LinkedHashMap<>();
        if (lib.script(id) == null && !own) {
            result.put("status", 1);
            result.put("reason", "脚本不存在");
            return result;
        }
        if (!own && lib.script(id).status != 1) {
            result.put("status", lib.script(id).status);
            result.put("reason", lib.script(id).status == 3 ? "文案优化中，暂不能拍摄" : "文案已失效");
            return result;
        }
        if (a.customerCategoryId != null && !own && !lib.categoryIds(a.customerCategoryId).contains(lib.script(id).categoryId)) {
            throw new StubServer.ApiError(CUSTOMER_SCRIPTS_ONLY, "您是专属VIP，请使用专属分类下的脚本");
        }
        if (timesUsedUp(a)) {
            throw new StubServer.ApiError(TIMES_USED_UP_SHOOT, "您的次数已用完，开通会员解锁拍摄");
        }
        result.put("status", 0);
        result.put("reason", "");
        return result;
    }

    /** Free uses spent and no paid VIP (no order is ever paid here, so the VIP never applies). */
    static boolean timesUsedUp(Store.Account a) {
        boolean paid = a.vipType != null && a.vipExpTime > System.currentTimeMillis();
        return !paid && a.usedTimes >= a.times;
    }

    static Object planList(StubServer.Request r, Store.Account a) {
        Library lib = library(r);
        List<Integer> ids = new ArrayList<>(lib.plan(a));
        List<Object> list = new ArrayList<>();
        // Latest added first.
        for (int i = ids.size() - 1; i >= 0; i--) {
            Script s = lib.script(ids.get(i));
            if (s != null) list.add(scriptJson(r, s, a));
        }
        return scriptList(list, list.size());
    }

    static Object userScriptPage(StubServer.Request r) {
        Store.Account a = r.account();
        List<Store.UserScript> mine = new ArrayList<>();
        for (Store.UserScript u : r.store.userScripts.values()) if (u.accountId == a.id) mine.add(u);
        mine.sort(Comparator.comparingLong((Store.UserScript u) -> u.createTime).reversed()
            .thenComparing(Comparator.comparingInt((Store.UserScript u) -> u.id).reversed()));
        List<Object> list = new ArrayList<>();
        for (Store.UserScript u : mine) list.add(userScriptJson(u));
        return scriptList(list, list.size());
    }

    static Object userScriptCreate(StubServer.Request r) {
        Store.Account a = r.account();
        JsonObject body = r.json();
        String content = stringField(body, "", "content").trim();
        if (content.isEmpty()) throw new StubServer.ApiError(400, "请填写脚本内容");
        Store.UserScript u = r.store.newUserScript(a.id);
        u.title = stringField(body, "", "title");
        u.subTitle = stringField(body, "", "subTitle", "sub_title");
        u.content = content;
        Map<String, Object> id = new LinkedHashMap<>();
        id.put("id", u.id);
        id.put("shootStatus", 0);
        id.put("logId", 0);
        return id;
    }

    /** ids=1&ids=2 (also ids=1,2). */
    static Object userScriptDelete(StubServer.Request r) {
        Store.Account a = r.account();
        Set<Integer> ids = new HashSet<>();
        List<String> values = r.query.get("ids");
        if (values != null) {
            for (String v : values) {
                for (String part : v.split(",")) {
                    try {
                        ids.add(Integer.parseInt(part.trim()));
                    } catch (NumberFormatException ignored) {
                        // not an id
                    }
                }
            }
        }
        if (ids.isEmpty()) throw new StubServer.ApiError(400, "请选择要删除的脚本");
        r.store.userScripts.values().removeIf(u -> u.accountId == a.id && ids.contains(u.id));
        return null;
    }

    // ------------------------------------------------------------------ JSON shapes

    private static Map<String, Object> scriptList(List<Object> list, int total) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("list", list);
        m.put("total", total);
        return m;
    }

    /** Every ScriptBean field, as the app's Gson reads them. */
    static Map<String, Object> scriptJson(StubServer.Request r, Script s, Store.Account a) {
        Library lib = library(r);
        String img = r.store.baseUrl + "content/img/script-" + s.id + ".png";
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", s.id);
        m.put("categoryId", s.categoryId);
        m.put("tags", s.tags);
        m.put("categories", lib.categoryPath(s.categoryId));
        m.put("title", s.title);
        m.put("imgUrlContent", img);
        m.put("subTitle", s.subTitle);
        m.put("showTitle", s.title);
        m.put("imgUrl", img);
        m.put("coverImg", img);
        m.put("content", s.content);
        m.put("isAgent", false);
        m.put("inAgent", a != null && lib.plan(a).contains(s.id));
        m.put("createTime", s.createTime);
        m.put("logId", null);
        m.put("scriptStatus", s.status);
        m.put("scriptType", "text");
        m.put("shootType", 1);
        m.put("taskId", "");
        m.put("taskStatus", null);
        m.put("scriptId", s.id);
        m.put("videos", new ArrayList<>());
        m.put("displayImgUrl", img);
        m.put("hotLabel", s.hotLabel);
        m.put("likeCount", lib.likeCount(s));
        m.put("digitalHumanSourceType", null);
        m.put("errorMessage", null);
        m.put("canRegenerate", 0);
        m.put("style", null);
        m.put("styleName", null);
        m.put("auditStatus", null);
        return m;
    }

    static Map<String, Object> userScriptJson(Store.UserScript u) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", u.id);
        m.put("categoryId", 0);
        m.put("tags", new ArrayList<>());
        m.put("categories", new ArrayList<>());
        m.put("title", u.title);
        m.put("imgUrlContent", null);
        m.put("subTitle", u.subTitle);
        m.put("showTitle", u.title);
        m.put("imgUrl", null);
        m.put("coverImg", null);
        m.put("content", u.content);
        m.put("isAgent", false);
        m.put("inAgent", false);
        m.put("createTime", u.createTime);
        m.put("logId", null);
        m.put("scriptStatus", 1);
        m.put("scriptType", u.source);
        m.put("shootType", 1);
        m.put("taskId", "");
        m.put("taskStatus", null);
        m.put("scriptId", u.id);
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

    // ------------------------------------------------------------------ request fields

    /** The first of names present as a number (or numeric string) in body, else def. */
    static int intField(JsonObject body, int def, String... names) {
        for (String name : names) {
            JsonElement e = body.get(name);
            if (e == null || e.isJsonNull() || !e.isJsonPrimitive()) continue;
            try {
                return e.getAsJsonPrimitive().isNumber() ? e.getAsInt() : Integer.parseInt(e.getAsString().trim());
            } catch (NumberFormatException ignored) {
                // try the next spelling
            }
        }
        return def;
    }

    /** The first of names present in body; an array is joined with commas. */
    static String stringField(JsonObject body, String def, String... names) {
        for (String name : names) {
            JsonElement e = body.get(name);
            if (e == null || e.isJsonNull()) continue;
            if (e.isJsonArray()) {
                List<String> parts = new ArrayList<>();
                for (JsonElement item : e.getAsJsonArray()) parts.add(item.getAsString());
                return String.join(",", parts);
            }
            if (e.isJsonPrimitive()) return e.getAsString();
        }
        return def;
    }

    // ------------------------------------------------------------------ pictures and pages

    private static final Pattern IMAGE = Pattern.compile("/content/img/(banner|script|category)-(\\d+)\\.png");
    private static final Pattern PAGE = Pattern.compile("/content/page/banner-(\\d+)\\.html");

    /** A picture drawn from its name: a two-colour gradient with a round mark, the same for the same name. */
    static void image(StubServer.Request r, HttpExchange exchange) throws Exception {
        Matcher m = IMAGE.matcher(r.path);
        if (!m.matches()) {
            StubServer.send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String kind = m.group(1);
        int id = Integer.parseInt(m.group(2));
        int w = kind.equals("banner") ? 686 : kind.equals("script") ? 300 : 96;
        int h = kind.equals("banner") ? 240 : kind.equals("script") ? 400 : 96;
        float hue = ((kind.hashCode() * 31 + id * 47) & 0xff) / 255f;
        Color top = Color.getHSBColor(hue, 0.45f, 0.98f);
        Color bottom = Color.getHSBColor((hue + 0.08f) % 1f, 0.65f, 0.85f);
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setPaint(new GradientPaint(0, 0, top, w, h, bottom));
        g.fillRect(0, 0, w, h);
        g.setColor(new Color(255, 255, 255, 150));
        int d = Math.min(w, h) / 2;
        g.fillOval(w - d - d / 4, h - d - d / 4, d, d);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        StubServer.send(exchange, 200, "image/png", out.toByteArray());
    }

    /** The page a banner opens. */
    static void page(StubServer.Request r, HttpExchange exchange) throws Exception {
        Matcher m = PAGE.matcher(r.path);
        Banner banner = null;
        if (m.matches()) {
            int id = Integer.parseInt(m.group(1));
            for (Banner b : library(r).banners) if (b.id == id) banner = b;
        }
        if (banner == null) {
            StubServer.send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\">"
            + "<meta name=\"viewport\" content=\"width=device-width,initial-scale=1\">"
            + "<title>" + banner.title + "</title></head><body>"
            + "<img src=\"" + r.store.baseUrl + "content/img/banner-" + banner.id + ".png\" style=\"width:100%\">"
            + "<h2>" + banner.title + "</h2><p>" + banner.text + "</p></body></html>";
        StubServer.send(exchange, 200, "text/html;charset=UTF-8", html.getBytes(StandardCharsets.UTF_8));
    }
}
