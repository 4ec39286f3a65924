/*
 * Part of the backend stand-in (see StubServer): the server's state, kept in memory.
 */
package com.lorbezo.stub;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public final class Store {
    /** The server's own base URL, for links it hands out. */
    public String baseUrl = "";

    /** The app's remote switches (promotion/index/sysInfo). */
    public int agentSwitch = 1;
    public int agentForbidden = 0;
    public int touristSwitch = 0;

    /** App updates (promotion/sysinfo/versionCheck): the newest version, and the oldest one still allowed without a forced update. */
    public String latestVersion = "3.1.6";
    public String minVersion = "3.1.6";
    public String updateRemark = "";

    /** Interest-preference choices (promotion/preference/info): id -> label, in display order. */
    public final Map<String, String> preferenceGenders = new LinkedHashMap<>();
    public final Map<String, String> preferenceAges = new LinkedHashMap<>();
    public final Map<String, String> preferenceCategories = new LinkedHashMap<>();

    {
        preferenceGenders.put("1", "男");
        preferenceGenders.put("2", "女");
        preferenceAges.put("1", "18岁以下");
        preferenceAges.put("2", "18-24岁");
        preferenceAges.put("3", "25-30岁");
        preferenceAges.put("4", "31-40岁");
        preferenceAges.put("5", "41-50岁");
        preferenceAges.put("6", "50岁以上");
        preferenceCategories.put("1", "热点与政策");
        preferenceCategories.put("2", "知识科普");
        preferenceCategories.put("3", "美食探店");
        preferenceCategories.put("4", "家居生活");
        preferenceCategories.put("5", "情感励志");
        preferenceCategories.put("6", "职场财经");
        preferenceCategories.put("7", "健康养生");
        preferenceCategories.put("8", "教育培训");
    }

    /** A block-puzzle captcha handed out by captchaGet: the AES key and the piece's left edge in image pixels. */
    public static final class Captcha {
        public final String token;
        public final String secretKey;
        public final int x;
        public final int y;
        public final long expiresAt;

        Captcha(String token, String secretKey, int x, int y, long expiresAt) {
            this.token = token;
            this.secretKey = secretKey;
            this.x = x;
            this.y = y;
            this.expiresAt = expiresAt;
        }
    }

    /** An SMS code the server has "sent": it goes nowhere, it is only kept here. */
    public static final class SmsCode {
        public final String code;
        public final long expiresAt;
        public int failedAttempts;

        SmsCode(String code, long expiresAt) {
            this.code = code;
            this.expiresAt = expiresAt;
        }
    }

    public final Map<String, Captcha> captchas = new HashMap<>();
    /** captchaVerification values earned by passing a captcha -> expiry; each is good for one SMS send. */
    public final Map<String, Long> captchaVerifications = new HashMap<>();
    /** mobile -> the last code sent to it. */
    public final Map<String, SmsCode> smsCodes = new HashMap<>();

    /** The code last sent to this phone, or null (for tests: the only place the code can be read). */
    public String smsCodeFor(String mobile) {
        SmsCode c = smsCodes.get(mobile);
        return c == null ? null : c.code;
    }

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
        /** Saved interest preferences (ids as the app sends them); null until saved. */
        public String preferenceGender;
        public String preferenceAge;
        public String preferenceCategories;

        Account(int id, String mobile) {
            this.id = id;
            this.mobile = mobile;
            this.nickname = "用户" + mobile.substring(Math.max(0, mobile.length() - 4));
        }
    }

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
}
