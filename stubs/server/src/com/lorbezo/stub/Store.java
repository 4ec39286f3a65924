/*
 * Part of the backend stand-in (see StubServer): the server's state, kept in memory.
 */
package com.lorbezo.stub;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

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
