/*
 * Part of the backend stand-in (see StubServer): what the developer demos call directly, i.e. the
 * Aliyun image segmentation SDK (imageseg20191230 SegmentBodyAdvance) as the served Tea SDK sends
 * it when the app's backend URL setting points its endpoints here:
 *
 *   GET  /aliyun/openplatform/  AuthorizeFileUpload: upload grant (RPC, JSON)
 *   POST /aliyun/oss/           PostObject: browser-style form upload (XML)
 *   POST /aliyun/imageseg/      SegmentBody: segmentation of the uploaded ImageURL (RPC, JSON)
 *   GET  /aliyun/oss/<key>      the stored files
 * (the RPC action comes as the x-acs-action header, or as the Action parameter)
 *
 * The SDK posts the upload to "<Bucket>.<Endpoint>" and hands SegmentBody the URL
 * "http://<Bucket>.<Endpoint>/<ObjectKey>", so the grant splits this server's own host at its first
 * dot (127 | 0.0.1:port/aliyun/oss) to make both name this server. The upload must carry the
 * granted key, policy and the policy's HMAC-SHA1 signature. SegmentBody cuts the subject out: the
 * background is what connects to the picture's border in the border's colour, and becomes
 * transparent in the PNG it stores and links.
 */
package com.lorbezo.stub;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayDeque;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

/**
 * Serves a grant, an upload and a segmentation call that must come in that order, joined by shared
 * state: openPlatform records each grant in GRANTS under its access key, ossPost accepts an upload
 * only while that grant is unexpired and its key and signature match, and imageseg reads the
 * uploaded object back from the request's store when the URL names this server. The PNG it writes
 * lands in the same store under a fresh key, and ossGet serves it by path.
 */
final class DevRoutes {
    private DevRoutes() {}

    static final String OSS_PATH = "aliyun/oss/";
    /** Largest colour difference (per channel) still counted as background. */
    static final int BACKGROUND_TOLERANCE = 40;
    static final long GRANT_MILLIS = 30 * 60_000L;

    /** A granted upload: its temporary access key and secret, its object key and when it expires. */
    static final class Grant {
        final String accessKeyId;
        final String secret;
        final String objectKey;
        final long expires;

        Grant(String accessKeyId, String secret, String objectKey, long expires) {
            this.accessKeyId = accessKeyId;
            this.secret = secret;
            this.objectKey = objectKey;
            this.expires = expires;
        }
    }

    static final Map<String, Grant> GRANTS = new ConcurrentHashMap<>();
    static final SecureRandom RANDOM = new SecureRandom();

    static void register(StubServer server) {
        server.rawRoute("GET", "/aliyun/openplatform/", DevRoutes::openPlatform);
        server.rawRoute("POST", "/aliyun/openplatform/", DevRoutes::openPlatform);
        server.rawRoute("POST", "/aliyun/oss/", DevRoutes::ossPost);
        server.rawRoute("GET", "/aliyun/oss/", DevRoutes::ossGet);
        server.rawRoute("POST", "/aliyun/imageseg/", DevRoutes::imageseg);
    }

    // ------------------------------------------------------------------ open platform (RPC)

    static void openPlatform(StubServer.Request r, HttpExchange exchange) throws Exception {
        Map<String, List<String>> params = rpcParams(r);
        String action = action(r, params);
        if (!"AuthorizeFileUpload".equals(action)) {
            rpcError(exchange, 400, "InvalidAction.NotFound", "Specified api is not found: " + action);
            return;
        }
        String product = first(params, "Product");
        if (product == null || product.isEmpty()) {
            rpcError(exchange, 400, "MissingProduct", "Product is mandatory for this action.");
            return;
        }
        String host = r.store.baseUrl.replaceFirst("^[a-z]+://", "").replaceAll("/$", "");
        int dot = host.indexOf('.');
        if (dot <= 0) {
            rpcError(exchange, 500, "InternalError", "server host has no dot: " + host);
            return;
        }
        String objectKey = "viapi-customer-temp/" + product + "/" + UUID.randomUUID().toString().replace("-", "");
        Grant grant = new Grant("STS." + randomHex(8), randomHex(16), objectKey, System.currentTimeMillis() + GRANT_MILLIS);
        GRANTS.put(grant.accessKeyId, grant);
        JsonObject policy = new JsonObject();
        policy.addProperty("expiration", java.time.Instant.ofEpochMilli(grant.expires).toString());
        policy.addProperty("key", objectKey);
        String encodedPolicy = Base64.getEncoder().encodeToString(policy.toString().getBytes(StandardCharsets.UTF_8));

        JsonObject body = new JsonObject();
        body.addProperty("RequestId", UUID.randomUUID().toString());
        body.addProperty("AccessKeyId", grant.accessKeyId);
        body.addProperty("Bucket", host.substring(0, dot));
        body.addProperty("Endpoint", host.substring(dot + 1) + "/" + OSS_PATH.replaceAll("/$", ""));
        body.addProperty("ObjectKey", objectKey);
        body.addProperty("EncodedPolicy", encodedPolicy);
        body.addProperty("Signature", sign(grant.secret, encodedPolicy));
        body.addProperty("UseAccelerate", false);
        json(exchange, 200, body);
    }

    // ------------------------------------------------------------------ OSS

    static void ossPost(StubServer.Request r, HttpExchange exchange) throws Exception {
        String type = r.header("Content-Type");
        Map<String, Part> form = type == null ? null : multipart(r.body, type);
        if (form == null) {
            ossError(exchange, 400, "InvalidArgument", "Bucket POST must be of the enclosure-type multipart/form-data.");
            return;
        }
        String accessKeyId = text(form, "OSSAccessKeyId");
        String policy = text(form, "policy");
        String signature = text(form, "Signature");
        String key = text(form, "key");
        Part file = form.get("file");
        Grant grant = accessKeyId == null ? null : GRANTS.get(accessKeyId);
        if (grant == null || grant.expires < System.currentTimeMillis()) {
            ossError(exchange, 403, "InvalidAccessKeyId", "The OSS Access Key Id you provided does not exist in our records.");
            return;
        }
        // Only the grant's expiry, the policy's HMAC under the grant's secret and the key are
        // checked; the policy is never decoded. Real OSS enforces the policy's own expiration and
        // conditions, so any policy text signed with a live grant's secret passes here.
        if (policy == null || signature == null || !signature.equals(sign(grant.secret, policy))) {
            ossError(exchange, 403, "SignatureDoesNotMatch", "The request signature we calculated does not match the signature you provided.");
            return;
        }
        if (key == null || !key.equals(grant.objectKey)) {
            ossError(exchange, 403, "AccessDenied", "Invalid according to Policy: key");
            return;
        }
        if (file == null || file.data.length == 0) {
            ossError(exchange, 400, "InvalidArgument", "The file is empty.");
            return;
        }
        r.store.putObject(key, file.data, "application/octet-stream", 0);
        String status = text(form, "success_action_status");
        int code = "200".equals(status) || "201".equals(status) ? Integer.parseInt(status) : 204;
        String host = r.store.baseUrl.replaceFirst("^[a-z]+://", "").replaceAll("/$", "");
        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<PostResponse>"
            + "<Bucket>" + host.substring(0, host.indexOf('.')) + "</Bucket>"
            + "<Location>" + r.store.baseUrl + OSS_PATH + key + "</Location>"
            + "<Key>" + key + "</Key>"
            + "<ETag>\"" + md5Hex(file.data) + "\"</ETag></PostResponse>";
        StubServer.send(exchange, code, "application/xml", code == 204 ? new byte[0] : xml.getBytes(StandardCharsets.UTF_8));
    }

    static void ossGet(StubServer.Request r, HttpExchange exchange) throws Exception {
        String key = r.path.substring(("/" + OSS_PATH).length());
        byte[] data = r.store.objectBytes(key);
        if (data == null) {
            ossError(exchange, 404, "NoSuchKey", "The specified key does not exist.");
            return;
        }
        StubServer.send(exchange, 200, contentType(data), data);
    }

    // ------------------------------------------------------------------ imageseg (RPC)

    static void imageseg(StubServer.Request r, HttpExchange exchange) throws Exception {
        Map<String, List<String>> params = rpcParams(r);
        String action = action(r, params);
        if (!"SegmentBody".equals(action)) {
            rpcError(exchange, 400, "InvalidAction.NotFound", "Specified api is not found: " + action);
            return;
        }
        String imageUrl = first(params, "ImageURL");
        if (imageUrl == null || imageUrl.isEmpty()) {
            rpcError(exchange, 400, "MissingImageURL", "ImageURL is mandatory for this action.");
            return;
        }
        byte[] source;
        String own = r.store.baseUrl + OSS_PATH;
        if (imageUrl.startsWith(own)) {
            source = r.store.objectBytes(imageUrl.substring(own.length()));
        } else {
            try (InputStream in = new URL(imageUrl).openStream()) {
                source = in.readAllBytes();
            } catch (Exception e) {
                source = null;
            }
        }
        if (source == null) {
            rpcError(exchange, 400, "InvalidFile.Download", "Failed to download the image: " + imageUrl);
            return;
        }
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(source));
        if (image == null) {
            rpcError(exchange, 400, "InvalidImage.Content", "The image content is not supported.");
            return;
        }
        String key = "imageseg/segment-body/" + UUID.randomUUID().toString().replace("-", "") + ".png";
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(cutOut(image), "png", out);
        r.store.putObject(key, out.toByteArray(), "image/png", 0);

        JsonObject data = new JsonObject();
        data.addProperty("ImageURL", r.store.baseUrl + OSS_PATH + key);
        JsonObject body = new JsonObject();
        body.addProperty("RequestId", UUID.randomUUID().toString());
        body.add("Data", data);
        json(exchange, 200, body);
    }

    /**
     * Makes transparent every pixel that connects to the border through pixels close to the
     * border's mean colour; everything else is kept, opaque.
     */
    static BufferedImage cutOut(BufferedImage src) {
        // The result comes from a flood fill over colours near the border's mean colour. The real
        // SegmentBody instead separates the human body with a trained model. Here, parts of a
        // subject that touch the border in background-like colours turn transparent, and a
        // background that differs from the border is kept.
        int w = src.getWidth(), h = src.getHeight();
        int[] rgb = src.getRGB(0, 0, w, h, null, 0, w);
        long sr = 0, sg = 0, sb = 0, n = 0;
        for (int x = 0; x < w; x++) {
            for (int y : new int[] {0, h - 1}) {
                int c = rgb[y * w + x];
                sr += (c >> 16) & 0xff; sg += (c >> 8) & 0xff; sb += c & 0xff; n++;
            }
        }
        for (int y = 0; y < h; y++) {
            for (int x : new int[] {0, w - 1}) {
                int c = rgb[y * w + x];
                sr += (c >> 16) & 0xff; sg += (c >> 8) & 0xff; sb += c & 0xff; n++;
            }
        }
        int br = (int) (sr / n), bg = (int) (sg / n), bb = (int) (sb / n);
        boolean[] background = new boolean[w * h];
        ArrayDeque<Integer> queue = new ArrayDeque<>();
        for (int x = 0; x < w; x++) {
            seed(rgb, background, queue, x, br, bg, bb);
            seed(rgb, background, queue, (h - 1) * w + x, br, bg, bb);
        }
        for (int y = 0; y < h; y++) {
            seed(rgb, background, queue, y * w, br, bg, bb);
            seed(rgb, background, queue, y * w + w - 1, br, bg, bb);
        }
        while (!queue.isEmpty()) {
            int i = queue.poll();
            int x = i % w, y = i / w;
            if (x > 0) seed(rgb, background, queue, i - 1, br, bg, bb);
            if (x < w - 1) seed(rgb, background, queue, i + 1, br, bg, bb);
            if (y > 0) seed(rgb, background, queue, i - w, br, bg, bb);
            if (y < h - 1) seed(rgb, background, queue, i + w, br, bg, bb);
        }
        BufferedImage out = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        int[] argb = new int[w * h];
        for (int i = 0; i < argb.length; i++) {
            argb[i] = background[i] ? 0 : 0xff000000 | (rgb[i] & 0xffffff);
        }
        out.setRGB(0, 0, w, h, argb, 0, w);
        return out;
    }

    private static void seed(int[] rgb, boolean[] background, ArrayDeque<Integer> queue, int i, int br, int bg, int bb) {
        if (background[i]) return;
        int c = rgb[i];
        if (Math.abs(((c >> 16) & 0xff) - br) <= BACKGROUND_TOLERANCE
            && Math.abs(((c >> 8) & 0xff) - bg) <= BACKGROUND_TOLERANCE
            && Math.abs((c & 0xff) - bb) <= BACKGROUND_TOLERANCE) {
            background[i] = true;
            queue.add(i);
        }
    }

    // ------------------------------------------------------------------ helpers

    /** RPC parameters: the query, plus the form body of a POST. */
    static Map<String, List<String>> rpcParams(StubServer.Request r) {
        Map<String, List<String>> params = new HashMap<>(r.query);
        String type = r.header("Content-Type");
        if (r.body.length > 0 && type != null && type.startsWith("application/x-www-form-urlencoded")) {
            StubServer.parseQuery(new String(r.body, StandardCharsets.UTF_8)).forEach((k, v) -> params.merge(k, v, (a, b) -> {
                List<String> all = new java.util.ArrayList<>(a);
                all.addAll(b);
                return all;
            }));
        }
        return params;
    }

    /** The API an RPC request names: the Action parameter, or the x-acs-action header (signature v3). */
    static String action(StubServer.Request r, Map<String, List<String>> params) {
        String action = first(params, "Action");
        return action != null ? action : r.header("x-acs-action");
    }

    static String first(Map<String, List<String>> params, String name) {
        List<String> v = params.get(name);
        return v == null || v.isEmpty() ? null : v.get(0);
    }

    static void json(HttpExchange exchange, int status, JsonObject body) throws Exception {
        StubServer.send(exchange, status, "application/json;charset=UTF-8", body.toString().getBytes(StandardCharsets.UTF_8));
    }

    static void rpcError(HttpExchange exchange, int status, String code, String message) throws Exception {
        JsonObject body = new JsonObject();
        body.addProperty("RequestId", UUID.randomUUID().toString());
        body.addProperty("Code", code);
        body.addProperty("Message", message);
        json(exchange, status, body);
    }

    static void ossError(HttpExchange exchange, int status, String code, String message) throws Exception {
        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Error><Code>" + code + "</Code><Message>" + message
            + "</Message><RequestId>" + UUID.randomUUID() + "</RequestId><HostId>oss</HostId></Error>";
        StubServer.send(exchange, status, "application/xml", xml.getBytes(StandardCharsets.UTF_8));
    }

    static String sign(String secret, String policy) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
        return Base64.getEncoder().encodeToString(mac.doFinal(policy.getBytes(StandardCharsets.UTF_8)));
    }

    static String randomHex(int bytes) {
        byte[] b = new byte[bytes];
        RANDOM.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }

    static String md5Hex(byte[] data) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (byte x : java.security.MessageDigest.getInstance("MD5").digest(data)) sb.append(String.format("%02X", x));
        return sb.toString();
    }

    static String contentType(byte[] d) {
        if (d.length > 8 && (d[0] & 0xff) == 0x89 && d[1] == 'P' && d[2] == 'N' && d[3] == 'G') return "image/png";
        if (d.length > 3 && (d[0] & 0xff) == 0xff && (d[1] & 0xff) == 0xd8) return "image/jpeg";
        if (d.length > 12 && d[0] == 'R' && d[1] == 'I' && d[2] == 'F' && d[3] == 'F' && d[8] == 'W' && d[9] == 'E' && d[10] == 'B' && d[11] == 'P') return "image/webp";
        return "application/octet-stream";
    }

    /** One part of a multipart/form-data body. */
    static final class Part {
        final byte[] data;

        Part(byte[] data) {
            this.data = data;
        }
    }

    static String text(Map<String, Part> form, String name) {
        Part p = form.get(name);
        return p == null ? null : new String(p.data, StandardCharsets.UTF_8);
    }

    /** The parts of a multipart/form-data body by field name, or null when it isn't one. */
    static Map<String, Part> multipart(byte[] body, String contentType) {
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(contentType);
        if (!contentType.startsWith("multipart/form-data") || !m.find()) return null;
        byte[] delimiter = ("--" + m.group(1)).getBytes(StandardCharsets.ISO_8859_1);
        Map<String, Part> parts = new HashMap<>();
        int pos = indexOf(body, delimiter, 0);
        while (pos >= 0) {
            int start = pos + delimiter.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break;   // closing delimiter
            start += 2;                                                                            // CRLF
            int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            int next = indexOf(body, delimiter, start);
            if (headerEnd < 0 || next < 0) break;
            String headers = new String(body, start, headerEnd - start, StandardCharsets.UTF_8);
            java.util.regex.Matcher name = java.util.regex.Pattern.compile("name=\"([^\"]*)\"").matcher(headers);
            int dataStart = headerEnd + 4;
            int dataEnd = Math.max(dataStart, next - 2);                                           // CRLF before the delimiter
            if (name.find()) parts.put(name.group(1), new Part(java.util.Arrays.copyOfRange(body, dataStart, dataEnd)));
            pos = next;
        }
        return parts;
    }

    static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) if (data[i + j] != pattern[j]) continue outer;
            return i;
        }
        return -1;
    }
}
