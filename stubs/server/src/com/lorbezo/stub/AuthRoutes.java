/*
 * Part of the backend stand-in (see StubServer): app start, sign-in and token routes.
 */
package com.lorbezo.stub;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.Area;
import java.awt.geom.Ellipse2D;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

final class AuthRoutes {
    private AuthRoutes() {}

    /** Block-puzzle geometry, in image pixels (the app scales its slider to this width). */
    static final int CAPTCHA_WIDTH = 310;
    static final int CAPTCHA_HEIGHT = 155;
    static final int PIECE_SIZE = 47;
    /** How far the dropped piece may be from the hole and still pass. */
    static final double CAPTCHA_TOLERANCE = 5.0;
    static final long CAPTCHA_TTL = 2 * 60_000L;
    static final long VERIFICATION_TTL = 3 * 60_000L;
    static final long SMS_CODE_TTL = 5 * 60_000L;
    static final int SMS_CODE_MAX_FAILURES = 5;
    /** Business codes of the sign-in routes; 1002000004 is the one the app turns into the captcha. */
    static final int CODE_CAPTCHA_REQUIRED = 1002000004;
    static final int CODE_SMS_CODE_NOT_FOUND = 1002014000;
    static final int CODE_SMS_CODE_EXPIRED = 1002014001;
    static final int CODE_SMS_CODE_WRONG = 1002014002;
    static final int CODE_BAD_REQUEST = 400;

    private static final SecureRandom RANDOM = new SecureRandom();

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

        server.route("POST", "/app-api/member/auth/captchaGet", AuthRoutes::captchaGet);
        server.route("POST", "/app-api/member/auth/captchaCheck", AuthRoutes::captchaCheck);
        server.route("POST", "/app-api/member/auth/send-sms-code", AuthRoutes::sendSmsCode);
        server.route("POST", "/app-api/member/auth/sms-login", AuthRoutes::smsLogin);
        server.route("POST", "/app-api/promotion/sysinfo/versionCheck", AuthRoutes::versionCheck);

        server.route("POST", "/app-api/promotion/preference/info", r -> {
            Map<String, Object> data = new LinkedHashMap<>();
            data.put("gender", options(r.store.preferenceGenders, "id", "showText"));
            data.put("age", options(r.store.preferenceAges, "id", "showText"));
            List<Map<String, Object>> categories = options(r.store.preferenceCategories, "categoryId", "categoryName");
            for (Map<String, Object> c : categories) {
                c.put("icon", r.store.baseUrl + "static/preference-icon/" + c.get("categoryId") + ".png");
            }
            data.put("categoryInfo", categories);
            return data;
        });
        server.route("POST", "/app-api/promotion/preference/my", r -> {
            Store.Account a = r.account();
            Map<String, Object> data = new LinkedHashMap<>();
            data.put("gender", a.preferenceGender);
            data.put("age", a.preferenceAge);
            data.put("categories", a.preferenceCategories);
            return data;
        });
        server.route("POST", "/app-api/promotion/preference/save", r -> {
            Store.Account a = r.account();
            JsonObject body = r.json();
            String gender = str(body, "gender");
            String age = str(body, "age");
            String categories = str(body, "categories");
            if (!gender.isEmpty() && !r.store.preferenceGenders.containsKey(gender)) throw new StubServer.ApiError(CODE_BAD_REQUEST, "性别选项不存在");
            if (!age.isEmpty() && !r.store.preferenceAges.containsKey(age)) throw new StubServer.ApiError(CODE_BAD_REQUEST, "年龄选项不存在");
            List<String> ids = new ArrayList<>();
            for (String id : categories.split(",")) {
                String trimmed = id.trim();
                if (trimmed.isEmpty()) continue;
                if (!r.store.preferenceCategories.containsKey(trimmed)) throw new StubServer.ApiError(CODE_BAD_REQUEST, "内容分类不存在: " + trimmed);
                if (!ids.contains(trimmed)) ids.add(trimmed);
            }
            a.preferenceGender = gender.isEmpty() ? null : gender;
            a.preferenceAge = age.isEmpty() ? null : age;
            a.preferenceCategories = String.join(",", ids);
            return null;
        });
        // Category icons of the preference page: a round badge in a colour of its own per category.
        server.rawRoute("GET", "/static/preference-icon/", (r, exchange) -> {
            String name = r.path.substring("/static/preference-icon/".length()).replace(".png", "");
            if (!r.store.preferenceCategories.containsKey(name)) {
                StubServer.send(exchange, 404, "text/plain", new byte[0]);
                return;
            }
            StubServer.send(exchange, 200, "image/png", png(categoryIcon(name)));
        });
    }

    // ---- sign-in: captcha, SMS code, login ----

    private static Object captchaGet(StubServer.Request r) throws IOException {
        // The hole keeps clear of the slider's start and of the right edge.
        int x = PIECE_SIZE + 10 + RANDOM.nextInt(CAPTCHA_WIDTH - 2 * PIECE_SIZE - 20);
        int y = 10 + RANDOM.nextInt(CAPTCHA_HEIGHT - PIECE_SIZE - 20);
        BufferedImage background = captchaBackground();
        BufferedImage jigsaw = new BufferedImage(PIECE_SIZE, CAPTCHA_HEIGHT, BufferedImage.TYPE_INT_ARGB);
        Shape piece = pieceShape();
        for (int px = 0; px < PIECE_SIZE; px++) {
            for (int py = 0; py < PIECE_SIZE; py++) {
                if (!piece.contains(px + 0.5, py + 0.5)) continue;
                int rgb = background.getRGB(x + px, y + py);
                jigsaw.setRGB(px, y + py, rgb);
                background.setRGB(x + px, y + py, darken(rgb));
            }
        }
        Graphics2D g = jigsaw.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.translate(0, y);
        g.setColor(new Color(255, 255, 255, 220));
        g.setStroke(new BasicStroke(1.5f));
        g.draw(piece);
        g.dispose();

        String token = UUID.randomUUID().toString().replace("-", "");
        String secretKey = randomKey();
        r.store.captchas.put(token, new Store.Captcha(token, secretKey, x, y, System.currentTimeMillis() + CAPTCHA_TTL));

        Map<String, Object> data = new LinkedHashMap<>();
        data.put("originalImageBase64", Base64.getEncoder().encodeToString(png(background)));
        data.put("jigsawImageBase64", Base64.getEncoder().encodeToString(png(jigsaw)));
        data.put("token", token);
        data.put("secretKey", secretKey);
        data.put("point", null);
        data.put("result", false);
        data.put("opAdmin", false);
        return captchaReply("0000", "成功", data);
    }

    private static Object captchaCheck(StubServer.Request r) {
        JsonObject body = r.json();
        // One try per puzzle: a wrong drop needs a new captcha.
        Store.Captcha captcha = r.store.captchas.remove(str(body, "token"));
        if (captcha == null || captcha.expiresAt < System.currentTimeMillis()) {
            return captchaReply("6110", "验证码已失效，请重新获取", null);
        }
        String pointJson = str(body, "pointJson");
        String plain;
        double x;
        try {
            plain = aes(Cipher.DECRYPT_MODE, pointJson, captcha.secretKey);
            x = JsonParser.parseString(plain).getAsJsonObject().get("x").getAsDouble();
        } catch (Exception e) {
            return captchaReply("6111", "验证失败", null);
        }
        if (Math.abs(x - captcha.x) > CAPTCHA_TOLERANCE) {
            return captchaReply("6111", "验证失败", null);
        }
        // The app sends this same value (AES of token---point) as captchaVerification.
        String verification = aes(Cipher.ENCRYPT_MODE, captcha.token + "---" + plain, captcha.secretKey);
        r.store.captchaVerifications.put(verification, System.currentTimeMillis() + VERIFICATION_TTL);
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("captchaType", str(body, "captchaType"));
        data.put("token", captcha.token);
        data.put("pointJson", pointJson);
        data.put("result", true);
        data.put("opAdmin", false);
        return captchaReply("0000", "成功", data);
    }

    private static Object sendSmsCode(StubServer.Request r) {
        JsonObject body = r.json();
        String mobile = checkedMobile(body);
        String verification = str(body, "captchaVerification");
        Long expiresAt = verification.isEmpty() ? null : r.store.captchaVerifications.remove(verification);
        if (expiresAt == null || expiresAt < System.currentTimeMillis()) {
            throw new StubServer.ApiError(CODE_CAPTCHA_REQUIRED, "验证码不正确，原因：请先完成安全验证");
        }
        String code = String.format("%06d", RANDOM.nextInt(1_000_000));
        r.store.smsCodes.put(mobile, new Store.SmsCode(code, System.currentTimeMillis() + SMS_CODE_TTL));
        return true;
    }

    private static Object smsLogin(StubServer.Request r) {
        JsonObject body = r.json();
        String mobile = checkedMobile(body);
        Store.SmsCode sent = r.store.smsCodes.get(mobile);
        if (sent == null) throw new StubServer.ApiError(CODE_SMS_CODE_NOT_FOUND, "验证码不存在");
        if (sent.expiresAt < System.currentTimeMillis()) {
            r.store.smsCodes.remove(mobile);
            throw new StubServer.ApiError(CODE_SMS_CODE_EXPIRED, "验证码已过期");
        }
        if (!sent.code.equals(str(body, "code"))) {
            if (++sent.failedAttempts >= SMS_CODE_MAX_FAILURES) r.store.smsCodes.remove(mobile);
            throw new StubServer.ApiError(CODE_SMS_CODE_WRONG, "验证码不正确");
        }
        r.store.smsCodes.remove(mobile);
        Store.Account a = r.store.accountFor(mobile);
        boolean firstLogin = a.firstLogin;
        a.firstLogin = false;
        r.store.issueTokens(a);
        return loginToken(a, firstLogin);
    }

    private static String checkedMobile(JsonObject body) {
        String mobile = str(body, "mobile");
        if (!mobile.matches("\\d{11}")) throw new StubServer.ApiError(CODE_BAD_REQUEST, "手机号格式不正确");
        return mobile;
    }

    private static Map<String, Object> captchaReply(String repCode, String repMsg, Map<String, Object> repData) {
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("repCode", repCode);
        data.put("repMsg", repMsg);
        data.put("repData", repData);
        data.put("success", "0000".equals(repCode));
        data.put("error", !"0000".equals(repCode));
        return data;
    }

    /** AES/ECB/PKCS5Padding with the captcha's key; text in and out as the app writes it (Base64 ciphertext). */
    static String aes(int mode, String text, String key) {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(mode, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"));
            if (mode == Cipher.ENCRYPT_MODE) {
                return Base64.getEncoder().encodeToString(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)));
            }
            return new String(cipher.doFinal(Base64.getDecoder().decode(text)), StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
    }

    private static String randomKey() {
        String chars = "ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnpqrstuvwxyz23456789";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 16; i++) sb.append(chars.charAt(RANDOM.nextInt(chars.length())));
        return sb.toString();
    }

    /** A random background: a diagonal gradient with scattered translucent discs, so the hole stands out. */
    private static BufferedImage captchaBackground() {
        BufferedImage image = new BufferedImage(CAPTCHA_WIDTH, CAPTCHA_HEIGHT, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        Color from = Color.getHSBColor(RANDOM.nextFloat(), 0.45f, 0.85f);
        Color to = Color.getHSBColor(RANDOM.nextFloat(), 0.55f, 0.65f);
        g.setPaint(new GradientPaint(0, 0, from, CAPTCHA_WIDTH, CAPTCHA_HEIGHT, to));
        g.fillRect(0, 0, CAPTCHA_WIDTH, CAPTCHA_HEIGHT);
        for (int i = 0; i < 18; i++) {
            Color c = Color.getHSBColor(RANDOM.nextFloat(), 0.5f, 0.9f);
            g.setColor(new Color(c.getRed(), c.getGreen(), c.getBlue(), 90 + RANDOM.nextInt(100)));
            int d = 12 + RANDOM.nextInt(50);
            g.fillOval(RANDOM.nextInt(CAPTCHA_WIDTH) - d / 2, RANDOM.nextInt(CAPTCHA_HEIGHT) - d / 2, d, d);
        }
        g.dispose();
        return image;
    }

    /** The piece: a rounded square with a round knob on its top edge, within PIECE_SIZE x PIECE_SIZE. */
    private static Shape pieceShape() {
        int knob = PIECE_SIZE / 3;
        Area area = new Area(new RoundRectangle2D.Double(0, knob / 2.0, PIECE_SIZE - 1, PIECE_SIZE - 1 - knob / 2.0, 8, 8));
        area.add(new Area(new Ellipse2D.Double((PIECE_SIZE - knob) / 2.0, 0, knob, knob)));
        return area;
    }

    private static int darken(int rgb) {
        int r = ((rgb >> 16) & 0xFF) / 3;
        int g = ((rgb >> 8) & 0xFF) / 3;
        int b = (rgb & 0xFF) / 3;
        return 0xFF000000 | (r << 16) | (g << 8) | b;
    }

    private static BufferedImage categoryIcon(String id) {
        BufferedImage image = new BufferedImage(96, 96, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setColor(Color.getHSBColor((Math.abs(id.hashCode()) % 360) / 360f, 0.6f, 0.9f));
        g.fillOval(8, 8, 80, 80);
        g.dispose();
        return image;
    }

    static byte[] png(BufferedImage image) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    // ---- app update ----

    private static Object versionCheck(StubServer.Request r) {
        String version = str(r.json(), "version");
        boolean behind = compareVersions(version, r.store.latestVersion) < 0;
        boolean forced = compareVersions(version, r.store.minVersion) < 0;
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("needUpdate", forced ? 1 : 0);
        data.put("showPopup", behind ? 1 : 0);
        data.put("canUpdate", behind ? 1 : 0);
        data.put("downloadUrl", behind ? r.store.baseUrl + "files/app/update-" + r.store.latestVersion + ".apk" : "");
        data.put("remark", behind ? r.store.updateRemark : "");
        return data;
    }

    /** Compares dotted versions part by part; a part that is not a number counts as 0. */
    static int compareVersions(String a, String b) {
        String[] pa = a.split("\\.");
        String[] pb = b.split("\\.");
        for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
            int cmp = Integer.compare(versionPart(pa, i), versionPart(pb, i));
            if (cmp != 0) return cmp;
        }
        return 0;
    }

    private static int versionPart(String[] parts, int i) {
        if (i >= parts.length) return 0;
        try {
            return Integer.parseInt(parts[i].trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    // ---- helpers ----

    static String str(JsonObject body, String name) {
        JsonElement e = body.get(name);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    private static List<Map<String, Object>> options(Map<String, String> choices, String idKey, String textKey) {
        List<Map<String, Object>> list = new ArrayList<>();
        for (Map.Entry<String, String> e : choices.entrySet()) {
            Map<String, Object> item = new LinkedHashMap<>();
            item.put(idKey, e.getKey());
            item.put(textKey, e.getValue());
            list.add(item);
        }
        return list;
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
        data.put("courseWhitelistUser", a.courseWhitelistUser);
        data.put("aiWatermark", a.aiWatermark);
        data.put("autoSaveShotVideoToAlbum", a.autoSaveShotVideoToAlbum);
        data.put("autoSaveComposedVideoToAlbum", a.autoSaveComposedVideoToAlbum);
        Map<String, Object> category = null;
        if (a.customerCategory != null) {
            category = new LinkedHashMap<>();
            category.put("name", a.customerCategory);
        }
        data.put("customerCategory", category);
        data.put("disableScreenshot", a.disableScreenshot);
        return data;
    }

    static Map<String, Object> vipInfo(Store.Account a) {
        boolean paid = a.vipType != null && a.vipExpTime > System.currentTimeMillis();
        Map<String, Object> superVip = null;
        if (a.superVipType != null) {
            superVip = new LinkedHashMap<>();
            superVip.put("vipType", a.superVipType);
            superVip.put("expTime", a.superVipExpTime);
        }
        Map<String, Object> data = new LinkedHashMap<>();
        // An expired tier is still named, with its expiry and isExpired 1.
        data.put("vipType", a.vipType);
        data.put("expTime", a.vipType != null ? a.vipExpTime : 0L);
        data.put("timesCount", a.times);
        data.put("times", a.times);
        data.put("usedTimes", a.usedTimes);
        data.put("isExpired", paid ? 0 : 1);
        data.put("freeExpireTime", 0L);
        data.put("freeUserIsExpired", a.usedTimes >= a.times ? 1 : 0);
        data.put("superVip", superVip);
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
