/*
 * Part of the backend stand-in (see StubServer): the server's state, kept in memory.
 */
package com.lorbezo.stub;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class Store {
    /** The server's own base URL, for links it hands out. */
    public String baseUrl = "";

    /** Script library, shooting plans and custom scripts (ContentRoutes). */
    final ContentRoutes.Library content = new ContentRoutes.Library();

    /** Orders (never paid) and use logs (PayRoutes). */
    final PayRoutes.Wallet pay = new PayRoutes.Wallet();

    /** The app's remote switches (promotion/index/sysInfo). */
    public int agentSwitch = 1;
    public int agentForbidden = 0;
    public int touristSwitch = 0;

    /** AI chat: conversations and files uploaded in Coze-direct mode (ChatRoutes). */
    final ChatRoutes.State chat = new ChatRoutes.State();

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
        /** Super-VIP tier beside the plain one; also never granted here. */
        public String superVipType = null;
        public long superVipExpTime = 0;
        /** Dedicated-customer category name, or null; such accounts have album auto-save locked off. */
        public String customerCategory;
        /** Set by the backend for some accounts: "我的课程" is shown, screenshots are blocked. */
        public boolean courseWhitelistUser;
        public boolean disableScreenshot;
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

    // ---- Media: file storage (OSS), speech-to-text tasks, user scripts, shooting logs ----

    /** The one OSS bucket the STS answer names. */
    public String bucketName = "lorbezo-media";
    private File objectRoot;

    /** Where stored objects and upload parts are kept on disk; made on first use. */
    public File objectRoot() {
        if (objectRoot == null) {
            try {
                objectRoot = Files.createTempDirectory("stub-oss").toFile();
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return objectRoot;
    }

    /** Temporary OSS credentials handed out by scripts/aliyunSTS. */
    public static final class StsCredential {
        public String accessKeyId;
        public String accessKeySecret;
        public String securityToken;
        public long expiresAt;
        public int accountId;
    }

    public final Map<String, StsCredential> stsByKeyId = new HashMap<>();

    /** A stored object: its bytes are in file. */
    public static final class StoredObject {
        public String key;
        public File file;
        public long size;
        public String etag;
        public String contentType;
        public long lastModified;
        public int accountId;
    }

    public final Map<String, StoredObject> objects = new HashMap<>();

    /** Keeps bytes as object key (see putObject). */
    public StoredObject putObject(String key, byte[] data, String contentType, int accountId) throws IOException {
        File temp = File.createTempFile("object", ".tmp");
        try {
            Files.write(temp.toPath(), data);
            return putObject(key, temp, contentType, accountId);
        } finally {
            temp.delete();
        }
    }

    /** The bytes of object key, or null. */
    public byte[] objectBytes(String key) throws IOException {
        StoredObject o;
        synchronized (this) {
            o = objects.get(key);
        }
        return o == null ? null : Files.readAllBytes(o.file.toPath());
    }

    /** Keeps a file the server made itself as object key, served at files/<key>. */
    public StoredObject putObject(String key, File source, String contentType, int accountId) throws IOException {
        File file = new File(objectRoot(), "objects/" + key);
        file.getParentFile().mkdirs();
        Files.copy(source.toPath(), file.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        StoredObject o = new StoredObject();
        o.key = key;
        o.file = file;
        o.size = file.length();
        o.etag = "\"" + Long.toHexString(o.size) + Long.toHexString(System.nanoTime()) + "\"";
        o.contentType = contentType;
        o.lastModified = System.currentTimeMillis();
        o.accountId = accountId;
        synchronized (this) {
            objects.put(key, o);
        }
        return o;
    }

    public static final class UploadPart {
        public int partNumber;
        public File file;
        public long size;
        public String etag;
        public long lastModified;
    }

    /** A multipart upload in progress: its parts by part number. */
    public static final class MultipartUpload {
        public String uploadId;
        public String key;
        public String contentType;
        public int accountId;
        public long initiated;
        public final TreeMap<Integer, UploadPart> parts = new TreeMap<>();
    }

    public final Map<String, MultipartUpload> multipartUploads = new HashMap<>();

    /** A speech-to-text task (huoshan/taskSubmit): running until result or failure is set. */
    public static final class SpeechTask {
        public String id;
        public int accountId;
        public String fileUrl;
        public int wordsPerLine;
        public long audioDuration;
        public long createdAt;
        public boolean done;
        /** The recognition result (HuoShanReturnSubtitle JSON) once done without error. */
        public String result;
        public String error;
    }

    public final Map<String, SpeechTask> speechTasks = new HashMap<>();

    /** A user's own script: written by hand or made for an imported video. */
    public static final class UserScript {
        public int id;
        public int accountId;
        public String title = "";
        public String subTitle = "";
        public String content = "";
        /** "text" for a written script, "video" for one made for an imported video. */
        public String source = "text";
        /** Subtitles (JSON array of SubtitleInfo) recognised from the imported video. */
        public String subtitle = "[]";
        public String notice = "";
        public long createTime;
        public long updateTime;
    }

    public final Map<Integer, UserScript> userScripts = new LinkedHashMap<>();
    private int nextUserScriptId = 50001;

    public UserScript newUserScript(int accountId) {
        UserScript s = new UserScript();
        s.id = nextUserScriptId++;
        s.accountId = accountId;
        s.createTime = s.updateTime = System.currentTimeMillis();
        userScripts.put(s.id, s);
        return s;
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
    private int nextLogId = 70001;

    public VideoLog newVideoLog(int accountId, int scriptId, int shootStatus) {
        VideoLog log = new VideoLog();
        log.logId = nextLogId++;
        log.accountId = accountId;
        log.scriptId = scriptId;
        log.shootStatus = shootStatus;
        log.createTime = log.updateTime = System.currentTimeMillis();
        videoLogs.put(log.logId, log);
        return log;
    }

    public List<VideoLog> videoLogsOf(int accountId) {
        List<VideoLog> list = new ArrayList<>();
        for (VideoLog log : videoLogs.values()) {
            if (log.accountId == accountId) list.add(log);
        }
        return list;
    }
}
