/*
 * Part of the backend stand-in (see StubServer): the server's state, kept in memory.
 */
package com.lorbezo.stub;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class Store {
    /** The server's own base URL, for links it hands out. */
    public String baseUrl = "";

    /** Script library, shooting plans and custom scripts (ContentRoutes). */
    final ContentRoutes.Library content = new ContentRoutes.Library();

    /** The app's remote switches (promotion/index/sysInfo). */
    public int agentSwitch = 1;
    public int agentForbidden = 0;
    public int touristSwitch = 0;

    /** AI chat: conversations and files uploaded in Coze-direct mode (ChatRoutes). */
    final ChatRoutes.State chat = new ChatRoutes.State();

    public static final class Account {
        public final int id;
        public final String mobile;
        public String nickname;
        public String avatar = "";
        public String accessToken;
        public String refreshToken;
        public long expiresTime;
        public boolean firstLogin = true;
        public int sex = 1;
        /** Business card: position, name, honors, videoShowSwitch, ... as the app sends them. */
        public Map<String, Object> personalCard = new HashMap<>();
        public boolean aiWatermark = true;
        public boolean autoSaveShotVideoToAlbum = false;
        public boolean autoSaveComposedVideoToAlbum = false;
        /** Free shooting uses of a new account, and how many are spent. Purchases never add to them. */
        public int times = 3;
        public long usedTimes = 0;
        /** Points: a new account has none, and nothing here grants any. */
        public int pointCount = 0;
        public int usedPoint = 0;
        /** Paid tier; always null here (no order is ever paid). */
        public String vipType = null;
        public long vipExpTime = 0;

        Account(int id, String mobile) {
            this.id = id;
            this.mobile = mobile;
            this.nickname = "用户" + mobile.substring(Math.max(0, mobile.length() - 4));
        }
    }

    /** Stored objects by key (uploads and files the stand-in makes), served as files/<key>. */
    public final Map<String, byte[]> objects = new ConcurrentHashMap<>();

    /** Digital human (DigitalHumanRoutes): each account's voices, avatar media and video tasks, by account id. */
    public final Map<Integer, DigitalHumanRoutes.Space> digitalHuman = new HashMap<>();

    private final Map<String, Account> byMobile = new HashMap<>();
    private final Map<String, Account> byAccess = new HashMap<>();
    private final Map<String, Account> byRefresh = new HashMap<>();
    private int nextUserId = 1001;

    public Account accountFor(String mobile) {
        return byMobile.computeIfAbsent(mobile, m -> new Account(nextUserId++, m));
    }

    public Account byAccessToken(String token) {
        Account a = byAccess.get(token);
        return a != null && a.expiresTime > System.currentTimeMillis() ? a : null;
    }

    public Account byRefreshToken(String token) {
        return byRefresh.get(token);
    }

    /** Gives the account a new token pair; the old pair stops working. */
    public void issueTokens(Account a) {
        if (a.accessToken != null) byAccess.remove(a.accessToken);
        if (a.refreshToken != null) byRefresh.remove(a.refreshToken);
        a.accessToken = UUID.randomUUID().toString().replace("-", "");
        a.refreshToken = UUID.randomUUID().toString().replace("-", "");
        a.expiresTime = System.currentTimeMillis() + 2 * 3600_000L;
        byAccess.put(a.accessToken, a);
        byRefresh.put(a.refreshToken, a);
    }

    /** Ends the account's session: both tokens stop working. */
    public void revokeTokens(Account a) {
        byAccess.remove(a.accessToken);
        byRefresh.remove(a.refreshToken);
    }

    /** Deletes the account (member/user/delete-user): its session ends and the phone number signs up anew. */
    public void deleteAccount(Account a) {
        revokeTokens(a);
        byMobile.remove(a.mobile, a);
    }

    /** One shot or imported video of a script (scripts/videoReport), with the objects uploaded for it. */
    public static final class VideoLog {
        public int logId;
        public int accountId;
        public int scriptId;
        /** 1 shot (not yet published), 2 published. */
        public int shootStatus;
        /** 1 camera. */
        public int shootType = 1;
        public long createTime;
        public long updateTime;
        /** Uploaded videos by kind ("original", "composed") to object key. */
        public final Map<String, String> videoKeys = new LinkedHashMap<>();
    }

    public final Map<Integer, VideoLog> videoLogs = new LinkedHashMap<>();

    public List<VideoLog> videoLogsOf(int accountId) {
        List<VideoLog> list = new ArrayList<>();
        for (VideoLog log : videoLogs.values()) {
            if (log.accountId == accountId) list.add(log);
        }
        return list;
    }
}
