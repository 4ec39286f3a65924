/*
 * Part of the backend stand-in (see StubServer): app start, sign-in and token routes.
 */
package com.lorbezo.stub;

import java.util.LinkedHashMap;
import java.util.Map;

final class AuthRoutes {
    private AuthRoutes() {}

    static void register(StubServer server) {
        server.route("GET", "/app-api/promotion/index/sysInfo", r -> {
            Map<String, Object> videoConfig = new LinkedHashMap<>();
            videoConfig.put("personalCardShowTime", 3000L);
            Map<String, Object> data = new LinkedHashMap<>();
            data.put("touristSwitch", r.store.touristSwitch);
            data.put("feedbackUrl", r.store.baseUrl + "h5/feedback.html");
            data.put("videoConfig", videoConfig);
            data.put("agentSwitch", r.store.agentSwitch);
            data.put("agentForbidden", r.store.agentForbidden);
            return data;
        });
        server.route("GET", "/app-api/member/user/get", r -> user(r.account()));
        server.route("GET", "/app-api/pay/wallet/getVipInfo", r -> vipInfo(r.account()));
        server.route("POST", "/app-api/member/auth/refresh-token", r -> {
            String refreshToken = r.json().has("refreshToken") ? r.json().get("refreshToken").getAsString() : "";
            Store.Account a = r.store.byRefreshToken(refreshToken);
            if (a == null) throw new StubServer.ApiError(401, "刷新令牌已过期");
            r.store.issueTokens(a);
            return loginToken(a, false);
        });
    }

    static Map<String, Object> user(Store.Account a) {
        Map<String, Object> card = new LinkedHashMap<>(a.personalCard);
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("avatar", a.avatar);
        data.put("brokerageEnabled", false);
        data.put("experience", 0);
        data.put("id", a.id);
        data.put("level", null);
        data.put("mobile", a.mobile);
        data.put("nickname", a.nickname);
        data.put("point", a.pointCount - a.usedPoint);
        data.put("sex", a.sex);
        data.put("userPersonalCard", card);
        data.put("courseWhitelistUser", false);
        data.put("aiWatermark", a.aiWatermark);
        data.put("autoSaveShotVideoToAlbum", a.autoSaveShotVideoToAlbum);
        data.put("autoSaveComposedVideoToAlbum", a.autoSaveComposedVideoToAlbum);
        data.put("customerCategory", null);
        data.put("disableScreenshot", false);
        return data;
    }

    static Map<String, Object> vipInfo(Store.Account a) {
        boolean paid = a.vipType != null && a.vipExpTime > System.currentTimeMillis();
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("vipType", paid ? a.vipType : null);
        data.put("expTime", paid ? a.vipExpTime : 0L);
        data.put("timesCount", a.times);
        data.put("times", a.times);
        data.put("usedTimes", a.usedTimes);
        data.put("isExpired", paid ? 0 : 1);
        data.put("freeExpireTime", 0L);
        data.put("freeUserIsExpired", a.usedTimes >= a.times ? 1 : 0);
        data.put("superVip", null);
        data.put("pointCount", a.pointCount);
        data.put("usedPoint", a.usedPoint);
        return data;
    }

    static Map<String, Object> loginToken(Store.Account a, boolean firstLogin) {
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("userId", a.id);
        data.put("accessToken", a.accessToken);
        data.put("refreshToken", a.refreshToken);
        data.put("expiresTime", a.expiresTime);
        data.put("isFirstLogin", firstLogin);
        return data;
    }
}
