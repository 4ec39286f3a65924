/*
 * Part of the backend stand-in (see StubServer): home feed, script library, search, script detail, shooting plan and custom scripts.
 *
 * The library (categories with children, scripts with titles, tags and content) lives in Store.content;
 * every answer is computed from it and the request: paging, keyword search, each account's shooting
 * plan and custom scripts. Pictures and banner pages are drawn and served by the stand-in itself
 * under /content/.
 */
package com.lorbezo.stub;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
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

        Script(int id, int categoryId, String title, String subTitle, List<String> tags, String hotLabel,
               int baseLikes, long createTime, String content) {
            this.id = id;
            this.categoryId = categoryId;
            this.title = title;
            this.subTitle = subTitle;
            this.tags = tags;
            this.hotLabel = hotLabel;
            this.baseLikes = baseLikes;
            this.createTime = createTime;
            this.content = content;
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
            primary(0, "推荐");
            primary(1, HOTSPOT_CATEGORY, 101, "时事热点", 102, "政策解读");
            primary(2, "行业干货", 201, "餐饮美食", 202, "美业护肤", 203, "教育培训");
            primary(3, "营销引流", 301, "门店引流", 302, "产品种草");
            primary(4, "个人IP", 401, "创业故事", 402, "生活分享");

            script(101, "个税专项附加扣除", "：一分钟讲清怎么填", tags("政策", "个税", "干货"), "爆款", 3280,
                "最近很多朋友问我，个税专项附加扣除到底怎么填？今天一分钟讲清楚。第一，打开个税App，找到专项附加扣除填报；第二，子女教育、赡养老人、住房贷款利息这几项，符合条件的一定要填；第三，信息填完记得确认提交。就这三步，每年能省下不少钱，赶紧转给身边需要的人吧。");
            script(101, "高温天气", "：户外工作者防暑指南", tags("民生", "健康"), "热门", 1520,
                "连续高温，在户外工作的朋友一定要注意防暑。出门前多喝水，别等口渴了才喝；中午最热的时候尽量找阴凉处休息；一旦出现头晕、恶心，马上停下来降温。关心身边每一位户外工作者，从一瓶水开始。");
            script(102, "小微企业", "：今年还能享受哪些减税", tags("政策", "创业", "减税"), "趋势", 980,
                "开小店、办小厂的老板注意了，这几项减税优惠今年还能享受。小规模纳税人增值税有减免，小微企业所得税也有优惠，六税两费同样可以减半征收。具体条件以当地税务部门为准，不确定的可以直接去办税大厅问一问，别让该省的钱白白溜走。");
            script(102, "以旧换新补贴", "：家电换新怎么领", tags("政策", "消费"), "热门", 2210,
                "家里的旧冰箱、旧空调想换新的？现在换正是时候。很多地方都有以旧换新补贴，先在官方平台领取资格，再到参与活动的门店下单，旧家电还能上门回收。买之前问清楚补贴比例和上限，算一算到手价，比平时划算不少。");
            script(201, "一碗好面", "：老板三十年的坚持", tags("餐饮", "探店", "故事"), null, 760,
                "凌晨四点，老板已经在揉面了。这家面馆开了三十年，汤底每天现熬，面条每天现做。有人问他为什么不换机器，他说机器做的面没有筋道。一碗面的坚持，就是一家店的招牌。你家楼下有没有这样的老店？");
            script(201, "夏季爆款饮品", "：成本不到三块", tags("餐饮", "饮品", "开店"), "爆款", 2890,
                "夏天开店卖什么最赚钱？这杯柠檬茶成本不到三块。鲜柠檬切片，加冰块和茶底，摇匀就能出杯。关键是柠檬要现切，茶底要提前冷却。出杯快、颜值高，特别适合做引流款，学会的老板点个赞。");
            script(202, "换季护肤", "：这三个误区别再犯了", tags("护肤", "美业"), null, 1340,
                "换季皮肤总是干痒泛红？可能是这三个误区。第一，频繁去角质，把皮肤屏障磨薄了；第二，一次叠加太多功效产品；第三，只补水不保湿。换季护肤，做减法比做加法更重要，先把基础保湿做好。");
            script(202, "美甲店", "：如何让顾客主动复购", tags("美业", "经营"), null, 540,
                "美甲店想要回头客，光靠手艺还不够。做完给顾客拍一张好看的照片，方便她发朋友圈；建一个会员群，每月上新款式；记住老顾客的喜好，下次来直接推荐。服务做细了，顾客自然会主动找你。");
            script(203, "孩子不爱写作业", "：试试这三个方法", tags("教育", "家长"), "热门", 1890,
                "孩子一写作业就磨蹭？试试这三个方法。把大任务拆成小任务，每完成一项就打个勾；固定写作业的时间和地点，形成习惯；写完之后及时肯定，而不是只盯着错题。耐心一点，孩子会慢慢找到节奏。");
            script(203, "暑假班招生", "：家长最关心的三件事", tags("教育", "招生"), null, 430,
                "暑假班招生，家长最关心三件事：学什么、谁来教、效果怎么看。课程安排要写清楚，老师介绍要真实，每周给家长反馈一次学习情况。把这三件事讲明白，招生自然不用愁。");
            script(301, "开业第一天", "：三句话留住路过的人", tags("门店", "引流", "开业"), "爆款", 3560,
                "新店开业，怎么让路过的人停下来？第一句，说清楚你卖什么；第二句，给一个今天就能享受的优惠；第三句，告诉他现在进来能得到什么。三句话说完，顾客就会走进来。你的店开业时是怎么做的？");
            script(301, "团购套餐", "：怎么设计才不亏", tags("门店", "团购"), null, 1120,
                "团购套餐做不好，越卖越亏。先算清楚每道菜的成本，套餐里放一两个高毛利的招牌；价格要有吸引力，但不能低于成本线；再设计一个加购项，提高客单价。这样既能引流，又能赚钱。");
            script(302, "一支口红", "：通勤约会都能用", tags("种草", "美妆"), null, 670,
                "一支口红搞定通勤和约会，就是这个颜色。薄涂是日常的豆沙色，显气色又不夸张；厚涂变成温柔的玫瑰色，约会刚刚好。质地滋润不拔干，补妆也方便，放在包里真的很安心。");
            script(302, "厨房好物", "：懒人必备的收纳神器", tags("种草", "家居"), "趋势", 890,
                "厨房台面总是乱糟糟？这个收纳架一定要试试。调料瓶、锅铲、砧板都能放下，不用打孔，贴上就能用。台面一下子清爽了，做饭的心情都变好了。");
            script(401, "从摆摊到开店", "：我用了三年", tags("创业", "故事"), null, 1450,
                "三年前，我在夜市摆了一个小摊，每天收摊已经是凌晨。那时候最大的愿望，就是有一个不用看天气的店面。一点一点攒钱，一个一个顾客地积累，今天终于开了自己的小店。感谢每一个支持过我的人。");
            script(401, "辞职创业第一年", "：我踩过的三个坑", tags("创业", "经验"), "热门", 2030,
                "辞职创业第一年，我踩了三个坑。第一，没算清楚现金流，差点发不出工资；第二，什么都想做，结果什么都没做好；第三，不会拒绝，把时间花在了不重要的事上。希望我的经历能帮你少走弯路。");
            script(402, "早起一小时", "：我的生活发生了什么变化", tags("生活", "自律"), null, 610,
                "坚持早起一小时，三个月后我发现生活变了。早上有时间吃一顿像样的早餐，能安静地读几页书，上班路上也不再匆匆忙忙。改变不需要多大的决心，从明天早起十分钟开始就好。");
            script(402, "周末带娃去哪儿", "：城市周边亲子游", tags("生活", "亲子"), null, 350,
                "周末不知道带孩子去哪儿？城市周边就有不少好去处。植物园可以认识花草，农场可以体验采摘，博物馆可以长见识。提前查好开放时间，带上水和零食，一家人轻松出门。");

            banners.add(new Banner(1, "热点脚本上新", "热点与政策分类每天更新，挑一篇脚本，对着提词器就能拍。"));
            banners.add(new Banner(2, "一键成片", "上传自己拍的视频，自动生成字幕，再挑一个样式就能出片。"));
            banners.add(new Banner(3, "我的脚本", "把想说的话写成脚本，保存后随时打开提词器拍摄。"));
        }

        private void primary(int id, String name, Object... children) {
            Category p = new Category(id, name, 0);
            for (int i = 0; i + 1 < children.length; i += 2) {
                Category c = new Category((Integer) children[i], (String) children[i + 1], id);
                p.children.add(c);
                categoryById.put(c.id, c);
            }
            primaries.add(p);
            categoryById.put(id, p);
        }

        private void script(int categoryId, String title, String subTitle, List<String> tags, String hotLabel,
                            int baseLikes, String content) {
            int id = scripts.size() + 1;
            scripts.add(new Script(id, categoryId, title, subTitle, tags, hotLabel, baseLikes,
                createdAt - id * 86_400_000L, content));
        }

        private static List<String> tags(String... tags) {
            return Arrays.asList(tags);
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
        m.put("scriptStatus", 1);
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
