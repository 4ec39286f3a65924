/*
 * Part of the backend stand-in (see StubServer): file storage (OSS), speech-to-text tasks and video reports.
 *
 * OSS: the app's Aliyun OSS Android SDK is pointed at api.base.url + "oss". The SDK drops an
 * endpoint's path (customPathPrefixEnable is off) and, the host being an IP address, addresses the
 * bucket path-style: http://127.0.0.1:port/<bucket>/<key>?<sub-resources>. Requests are signed
 * with OSS V1 (HMAC-SHA1 over method, Content-MD5, Content-Type, Date, x-oss-* headers and
 * /<bucket>/<key> with the signed sub-resources) using the STS secret handed out by
 * scripts/aliyunSTS, and checked here with it. PutObject and the multipart calls of its resumable
 * upload (initiate, upload part, list parts, complete, abort) are answered in OSS's XML; objects are
 * kept on disk and served at /files/<key>.
 *
 * Speech to text: huoshan/taskSubmit decodes the uploaded WAV with Debian's pocketsphinx
 * (pocketsphinx-en-us; English only) into timed words, grouped into utterances at the recogniser's
 * segments and at pauses; huoshan/taskInfo reports the result once the task has finished.
 */
package com.lorbezo.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.lang.reflect.Field;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

final class MediaRoutes {
    private MediaRoutes() {}

    private static final long STS_LIFETIME_MS = 3600_000L;
    /** OSS refuses parts other than the last below 100 KB. */
    private static final long MIN_PART_SIZE = 100 * 1024;
    /** Sub-resources that take part in the V1 signature (as the SDK's SignParameters lists them). */
    private static final Set<String> SIGNED_PARAMETERS = new HashSet<>(Arrays.asList(
            "bucketInfo", "acl", "uploads", "location", "cors", "logging", "website", "referer", "lifecycle",
            "delete", "append", "uploadId", "partNumber", "security-token", "position", "response-cache-control",
            "response-content-disposition", "response-content-encoding", "response-content-language",
            "response-content-type", "response-expires", "x-oss-process", "sequential", "symlink", "restore",
            "tagging", "objectMeta"));
    /** Keys under which the background upload puts a log's videos: user_video/<uid>/<logId>_<kind>.<ext>. */
    private static final Pattern LOG_VIDEO_KEY = Pattern.compile("user_video/(\\d+)/(\\d+)_(original|composed)\\.\\w+");
    /** A pause this long inside a recognised segment starts a new utterance. */
    private static final double PAUSE_SPLIT_SECONDS = 0.5;
    private static final Pattern WORD_LINE = Pattern.compile("^(\\S+) (\\d+(?:\\.\\d+)?) (\\d+(?:\\.\\d+)?) (\\d+(?:\\.\\d+)?)$");
    /** Volcano's "still processing" code; the app polls until code 0. */
    private static final int CODE_PROCESSING = 20000001;
    private static final int CODE_FAILED = 45000001;

    private static final SecureRandom RANDOM = new SecureRandom();
    private static final DateTimeFormatter GMT = DateTimeFormatter.ISO_INSTANT;
    /** Recognition is CPU-heavy: one task at a time. */
    private static final ExecutorService SPEECH = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "stub-speech");
        t.setDaemon(true);
        return t;
    });

    static void register(StubServer server) {
        server.route("POST", "/app-api/promotion/scripts/aliyunSTS", MediaRoutes::sts);
        for (String method : new String[]{"PUT", "POST", "GET", "HEAD", "DELETE"}) {
            server.rawRoute(method, "/" + server.store.bucketName + "/", MediaRoutes::oss);
            server.rawRoute(method, "/oss/" + server.store.bucketName + "/", MediaRoutes::oss);
        }
        server.rawRoute("GET", "/files/", MediaRoutes::file);
        server.rawRoute("HEAD", "/files/", MediaRoutes::file);
        server.route("POST", "/app-api/promotion/huoshan/taskSubmit", MediaRoutes::taskSubmit);
        server.route("POST", "/app-api/promotion/huoshan/taskInfo", MediaRoutes::taskInfo);
        server.route("POST", "/app-api/promotion/scripts/videoReport", MediaRoutes::videoReport);
        server.route("POST", "/app-api/promotion/app/user-video-script/create", MediaRoutes::createVideoScript);
        server.route("PUT", "/app-api/promotion/user-script/update", MediaRoutes::updateUserScript);
    }

    // ---- STS ----

    private static Object sts(StubServer.Request r) {
        Store.Account a = r.account();
        Store.StsCredential c = new Store.StsCredential();
        c.accessKeyId = "STS." + randomToken(12);
        c.accessKeySecret = randomToken(24);
        c.securityToken = randomToken(48);
        c.expiresAt = System.currentTimeMillis() + STS_LIFETIME_MS;
        c.accountId = a.id;
        r.store.stsByKeyId.put(c.accessKeyId, c);
        Map<String, Object> credentials = new LinkedHashMap<>();
        credentials.put("accessKeyId", c.accessKeyId);
        credentials.put("accessKeySecret", c.accessKeySecret);
        credentials.put("securityToken", c.securityToken);
        credentials.put("expiration", GMT.format(Instant.ofEpochMilli(c.expiresAt)));
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("requestId", UUID.randomUUID().toString().toUpperCase(Locale.ROOT));
        data.put("bucketName", r.store.bucketName);
        data.put("credentials", credentials);
        return data;
    }

    // ---- OSS ----

    private static final class OssError extends Exception {
        final int status;
        final String code;
        final String stringToSign;

        OssError(int status, String code, String message) {
            this(status, code, message, null);
        }

        OssError(int status, String code, String message, String stringToSign) {
            super(message);
            this.status = status;
            this.code = code;
            this.stringToSign = stringToSign;
        }
    }

    private static void oss(StubServer.Request r, HttpExchange ex) throws IOException {
        String requestId = UUID.randomUUID().toString().replace("-", "").toUpperCase(Locale.ROOT);
        exactHeader(ex, "x-oss-request-id", requestId);
        ex.getResponseHeaders().set("Server", "AliyunOSS");
        Store store = r.store;
        try {
            String prefix = r.path.startsWith("/oss/") ? "/oss/" : "/";
            String rest = r.path.substring(prefix.length());
            int slash = rest.indexOf('/');
            String bucket = rest.substring(0, slash);
            String key = rest.substring(slash + 1);
            // A request on the bucket itself has an empty object name and is refused here. OSS
            // would answer a GET on a bucket with a listing of its objects and a POST ?delete by
            // deleting several objects; this stub serves neither.
            if (key.isEmpty()) throw new OssError(400, "InvalidObjectName", "The object name is empty.");
            synchronized (store) {
                Store.StsCredential credential = authorize(r, ex, bucket, key);
                String uploadId = r.param("uploadId");
                switch (r.method) {
                    case "PUT":
                        // Every PUT without an uploadId stores the request body as the object. OSS
                        // instead copies an object when x-oss-copy-source is set, and changes a
                        // setting for sub-resources such as ?acl or ?tagging. Here such a request
                        // would replace the object with whatever body was sent.
                        if (uploadId != null) uploadPart(r, ex, store, key, uploadId);
                        else putObject(r, ex, store, credential, key);
                        break;
                    case "POST":
                        // Only initiate and complete are answered among POSTs. OSS's AppendObject
                        // (POST ?append) and any other POST on an object end in InvalidArgument in
                        // this stub.
                        if (r.query.containsKey("uploads")) initiateUpload(r, ex, store, credential, bucket, key);
                        else if (uploadId != null) completeUpload(r, ex, store, credential, bucket, key, uploadId);
                        else throw new OssError(400, "InvalidArgument", "Unsupported POST request.");
                        break;
                    case "GET":
                        if (uploadId != null) listParts(r, ex, store, bucket, key, uploadId);
                        else serveObject(r, ex, store, key);
                        break;
                    case "HEAD":
                        serveObject(r, ex, store, key);
                        break;
                    case "DELETE":
                        if (uploadId != null) abortUpload(ex, store, key, uploadId);
                        else deleteObject(ex, store, key);
                        break;
                    default:
                        throw new OssError(405, "MethodNotAllowed", "The specified method is not allowed against this resource.");
                }
            }
        } catch (OssError e) {
            StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Error>\n")
                    .append("  <Code>").append(e.code).append("</Code>\n")
                    .append("  <Message>").append(xml(e.getMessage())).append("</Message>\n")
                    .append("  <RequestId>").append(requestId).append("</RequestId>\n")
                    .append("  <HostId>").append(xml(r.header("Host"))).append("</HostId>\n");
            if (e.stringToSign != null) {
                xml.append("  <StringToSign>").append(xml(e.stringToSign)).append("</StringToSign>\n");
            }
            xml.append("</Error>\n");
            ossSend(ex, e.status, xml.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    /** Checks the STS credential, its token and the V1 signature of the request. */
    private static Store.StsCredential authorize(StubServer.Request r, HttpExchange ex, String bucket, String key) throws OssError {
        if (!bucket.equals(r.store.bucketName)) {
            throw new OssError(404, "NoSuchBucket", "The specified bucket does not exist.");
        }
        String auth = r.header("Authorization");
        if (auth == null || !auth.startsWith("OSS ") || auth.indexOf(':') < 0) {
            throw new OssError(403, "AccessDenied", "You have no right to access this object because of bucket acl.");
        }
        String accessKeyId = auth.substring(4, auth.lastIndexOf(':')).trim();
        String signature = auth.substring(auth.lastIndexOf(':') + 1).trim();
        Store.StsCredential c = r.store.stsByKeyId.get(accessKeyId);
        if (c == null) {
            throw new OssError(403, "InvalidAccessKeyId", "The OSS Access Key Id you provided does not exist in our records.");
        }
        if (!c.securityToken.equals(r.header("x-oss-security-token"))) {
            throw new OssError(403, "InvalidSecurityToken", "The security token you provided is invalid.");
        }
        if (c.expiresAt < System.currentTimeMillis()) {
            throw new OssError(403, "SecurityTokenExpired", "The security token you provided has expired.");
        }
        // The Date header is part of the signed string, but its age is never checked. OSS refuses
        // a request whose Date is more than 15 minutes off its own clock (RequestTimeTooSkewed).
        // This stub accepts any Date the signature covers.
        String stringToSign = stringToSign(r, ex, bucket, key);
        if (!hmacSha1(c.accessKeySecret, stringToSign).equals(signature)) {
            throw new OssError(403, "SignatureDoesNotMatch",
                    "The request signature we calculated does not match the signature you provided.", stringToSign);
        }
        return c;
    }

    private static String stringToSign(StubServer.Request r, HttpExchange ex, String bucket, String key) {
        TreeMap<String, String> signed = new TreeMap<>();
        signed.put("content-md5", "");
        signed.put("content-type", "");
        for (Map.Entry<String, List<String>> h : ex.getRequestHeaders().entrySet()) {
            String name = h.getKey().toLowerCase(Locale.ROOT);
            if (h.getValue().isEmpty()) continue;
            if (name.equals("content-md5") || name.equals("content-type") || name.equals("date") || name.startsWith("x-oss-")) {
                signed.put(name, h.getValue().get(0).trim());
            }
        }
        StringBuilder sb = new StringBuilder(r.method).append('\n');
        for (Map.Entry<String, String> e : signed.entrySet()) {
            if (e.getKey().startsWith("x-oss-")) sb.append(e.getKey()).append(':');
            sb.append(e.getValue()).append('\n');
        }
        sb.append('/').append(bucket).append('/').append(key);
        char separator = '?';
        for (String name : new TreeMap<>(r.query).keySet()) {
            if (!SIGNED_PARAMETERS.contains(name)) continue;
            sb.append(separator).append(name);
            String value = r.param(name);
            if (value != null && !value.isEmpty()) sb.append('=').append(value);
            separator = '&';
        }
        return sb.toString();
    }

    private static void putObject(StubServer.Request r, HttpExchange ex, Store store, Store.StsCredential c, String key)
            throws OssError, IOException {
        checkContentMd5(r);
        File file = objectFile(store, key);
        Files.write(file.toPath(), r.body);
        Store.StoredObject o = storeObject(store, c, key, file, contentType(r), md5Etag(r.body));
        exactHeader(ex, "ETag", o.etag);
        exactHeader(ex, "x-oss-hash-crc64ecma", Long.toUnsignedString(crc64(r.body)));
        ossSend(ex, 200, new byte[0]);
    }

    private static void initiateUpload(StubServer.Request r, HttpExchange ex, Store store, Store.StsCredential c,
                                       String bucket, String key) throws IOException {
        Store.MultipartUpload u = new Store.MultipartUpload();
        u.uploadId = randomHex(16);
        u.key = key;
        u.contentType = contentType(r);
        u.accountId = c.accountId;
        u.initiated = System.currentTimeMillis();
        store.multipartUploads.put(u.uploadId, u);
        sendXml(ex, "<InitiateMultipartUploadResult>\n"
                + "  <Bucket>" + xml(bucket) + "</Bucket>\n"
                + "  <Key>" + xml(key) + "</Key>\n"
                + "  <UploadId>" + u.uploadId + "</UploadId>\n"
                + "</InitiateMultipartUploadResult>\n");
    }

    private static Store.MultipartUpload upload(Store store, String key, String uploadId) throws OssError {
        Store.MultipartUpload u = store.multipartUploads.get(uploadId);
        if (u == null || !u.key.equals(key)) {
            throw new OssError(404, "NoSuchUpload", "The specified upload does not exist. The upload ID may be invalid, "
                    + "or the upload may have been aborted or completed.");
        }
        return u;
    }

    private static void uploadPart(StubServer.Request r, HttpExchange ex, Store store, String key, String uploadId)
            throws OssError, IOException {
        Store.MultipartUpload u = upload(store, key, uploadId);
        int partNumber;
        try {
            partNumber = Integer.parseInt(r.param("partNumber"));
        } catch (NumberFormatException | NullPointerException e) {
            throw new OssError(400, "InvalidArgument", "Part number must be an integer between 1 and 10000, inclusive.");
        }
        if (partNumber < 1 || partNumber > 10000) {
            throw new OssError(400, "InvalidArgument", "Part number must be an integer between 1 and 10000, inclusive.");
        }
        checkContentMd5(r);
        File dir = new File(store.objectRoot(), ".uploads/" + uploadId);
        dir.mkdirs();
        File file = new File(dir, String.valueOf(partNumber));
        Files.write(file.toPath(), r.body);
        Store.UploadPart p = new Store.UploadPart();
        p.partNumber = partNumber;
        p.file = file;
        p.size = r.body.length;
        p.etag = md5Etag(r.body);
        p.lastModified = System.currentTimeMillis();
        u.parts.put(partNumber, p);
        exactHeader(ex, "ETag", p.etag);
        exactHeader(ex, "x-oss-hash-crc64ecma", Long.toUnsignedString(crc64(r.body)));
        ossSend(ex, 200, new byte[0]);
    }

    private static void listParts(StubServer.Request r, HttpExchange ex, Store store, String bucket, String key,
                                  String uploadId) throws OssError, IOException {
        Store.MultipartUpload u = upload(store, key, uploadId);
        int marker = parseInt(r.param("part-number-marker"), 0);
        int maxParts = Math.max(1, Math.min(1000, parseInt(r.param("max-parts"), 1000)));
        List<Store.UploadPart> page = new ArrayList<>(u.parts.tailMap(marker, false).values());
        boolean truncated = page.size() > maxParts;
        if (truncated) page = page.subList(0, maxParts);
        int next = page.isEmpty() ? marker : page.get(page.size() - 1).partNumber;
        StringBuilder sb = new StringBuilder("<ListPartsResult>\n")
                .append("  <Bucket>").append(xml(bucket)).append("</Bucket>\n")
                .append("  <Key>").append(xml(key)).append("</Key>\n")
                .append("  <UploadId>").append(uploadId).append("</UploadId>\n")
                .append("  <PartNumberMarker>").append(marker).append("</PartNumberMarker>\n")
                .append("  <NextPartNumberMarker>").append(next).append("</NextPartNumberMarker>\n")
                .append("  <MaxParts>").append(maxParts).append("</MaxParts>\n")
                .append("  <IsTruncated>").append(truncated).append("</IsTruncated>\n");
        for (Store.UploadPart p : page) {
            sb.append("  <Part>\n")
                    .append("    <PartNumber>").append(p.partNumber).append("</PartNumber>\n")
                    .append("    <LastModified>").append(GMT.format(Instant.ofEpochMilli(p.lastModified))).append("</LastModified>\n")
                    .append("    <ETag>").append(xml(p.etag)).append("</ETag>\n")
                    .append("    <Size>").append(p.size).append("</Size>\n")
                    .append("  </Part>\n");
        }
        sb.append("</ListPartsResult>\n");
        sendXml(ex, sb.toString());
    }

    private static final Pattern PART_XML = Pattern.compile(
            "<Part>\\s*<PartNumber>\\s*(\\d+)\\s*</PartNumber>\\s*<ETag>\\s*([^<]*?)\\s*</ETag>\\s*</Part>", Pattern.DOTALL);

    private static void completeUpload(StubServer.Request r, HttpExchange ex, Store store, Store.StsCredential c,
                                       String bucket, String key, String uploadId) throws OssError, IOException {
        Store.MultipartUpload u = upload(store, key, uploadId);
        String body = new String(r.body, StandardCharsets.UTF_8);
        Matcher m = PART_XML.matcher(body);
        List<Store.UploadPart> chosen = new ArrayList<>();
        int last = 0;
        while (m.find()) {
            int number = Integer.parseInt(m.group(1));
            String etag = m.group(2).replace("&quot;", "\"");
            if (number <= last) {
                throw new OssError(400, "InvalidPartOrder", "The list of parts was not in ascending order.");
            }
            Store.UploadPart p = u.parts.get(number);
            if (p == null || !stripQuotes(p.etag).equalsIgnoreCase(stripQuotes(etag))) {
                throw new OssError(400, "InvalidPart", "One or more of the specified parts could not be found or the "
                        + "specified entity tag might not have matched the part's entity tag.");
            }
            chosen.add(p);
            last = number;
        }
        if (chosen.isEmpty()) {
            throw new OssError(400, "MalformedXML", "The XML you provided was not well-formed or did not validate against our published schema.");
        }
        for (int i = 0; i < chosen.size() - 1; i++) {
            if (chosen.get(i).size < MIN_PART_SIZE) {
                throw new OssError(400, "EntityTooSmall", "Your proposed upload is smaller than the minimum allowed size.");
            }
        }
        File file = objectFile(store, key);
        ByteArrayOutputStream md5s = new ByteArrayOutputStream();
        long crc = 0;
        try (OutputStream out = Files.newOutputStream(file.toPath())) {
            for (Store.UploadPart p : chosen) {
                byte[] bytes = Files.readAllBytes(p.file.toPath());
                out.write(bytes);
                md5s.write(md5(bytes));
                crc = crc64(crc, bytes);
            }
        }
        String etag = "\"" + hex(md5(md5s.toByteArray())) + "-" + chosen.size() + "\"";
        storeObject(store, c, key, file, u.contentType, etag);
        deleteUploadFiles(store, uploadId);
        store.multipartUploads.remove(uploadId);
        exactHeader(ex, "ETag", etag);
        exactHeader(ex, "x-oss-hash-crc64ecma", Long.toUnsignedString(crc));
        String location = "http://" + r.header("Host") + "/" + bucket + "/" + key;
        sendXml(ex, "<CompleteMultipartUploadResult>\n"
                + "  <Location>" + xml(location) + "</Location>\n"
                + "  <Bucket>" + xml(bucket) + "</Bucket>\n"
                + "  <Key>" + xml(key) + "</Key>\n"
                + "  <ETag>" + xml(etag) + "</ETag>\n"
                + "</CompleteMultipartUploadResult>\n");
    }

    private static void abortUpload(HttpExchange ex, Store store, String key, String uploadId) throws OssError, IOException {
        upload(store, key, uploadId);
        deleteUploadFiles(store, uploadId);
        store.multipartUploads.remove(uploadId);
        ossSend(ex, 204, new byte[0]);
    }

    private static void deleteObject(HttpExchange ex, Store store, String key) throws IOException {
        Store.StoredObject o = store.objects.remove(key);
        if (o != null) o.file.delete();
        ossSend(ex, 204, new byte[0]);
    }

    /**
     * GET and HEAD of an object take no account of sub-resources and always serve the stored
     * bytes. OSS answers ?acl or ?tagging with that setting instead. It also applies x-oss-process
     * and the response-* overrides listed in SIGNED_PARAMETERS, which are signed here but
     * otherwise ignored.
     */
    private static void serveObject(StubServer.Request r, HttpExchange ex, Store store, String key) throws OssError, IOException {
        Store.StoredObject o = store.objects.get(key);
        if (o == null) throw new OssError(404, "NoSuchKey", "The specified key does not exist.");
        // Only ETag is added to the headers sendFile sets. OSS also returns x-oss-hash-crc64ecma
        // on a download, along with any x-oss-meta-* headers given at upload. This stub neither
        // keeps such metadata nor sends that checksum when serving an object.
        exactHeader(ex, "ETag", o.etag);
        sendFile(r, ex, o);
    }

    private static Store.StoredObject storeObject(Store store, Store.StsCredential c, String key, File file,
                                                  String contentType, String etag) {
        Store.StoredObject o = new Store.StoredObject();
        o.key = key;
        o.file = file;
        o.size = file.length();
        o.etag = etag;
        o.contentType = contentType;
        o.lastModified = System.currentTimeMillis();
        o.accountId = c.accountId;
        store.objects.put(key, o);
        // The background video upload has no callback: its key names the log it belongs to.
        Matcher m = LOG_VIDEO_KEY.matcher(key);
        if (m.matches() && Integer.parseInt(m.group(1)) == c.accountId) {
            Store.VideoLog log = store.videoLogs.get(Integer.parseInt(m.group(2)));
            if (log != null && log.accountId == c.accountId) {
                log.videoKeys.put(m.group(3), key);
                log.updateTime = o.lastModified;
            }
        }
        return o;
    }

    private static File objectFile(Store store, String key) throws OssError {
        File root = store.objectRoot();
        File file = new File(root, "objects/" + key);
        try {
            if (!file.getCanonicalPath().startsWith(new File(root, "objects").getCanonicalPath() + File.separator)) {
                throw new OssError(400, "InvalidObjectName", "The specified object name is not valid.");
            }
        } catch (IOException e) {
            throw new OssError(400, "InvalidObjectName", "The specified object name is not valid.");
        }
        file.getParentFile().mkdirs();
        return file;
    }

    private static void deleteUploadFiles(Store store, String uploadId) {
        File dir = new File(store.objectRoot(), ".uploads/" + uploadId);
        File[] files = dir.listFiles();
        if (files != null) for (File f : files) f.delete();
        dir.delete();
    }

    private static void checkContentMd5(StubServer.Request r) throws OssError {
        String given = r.header("Content-MD5");
        if (given != null && !given.isEmpty() && !given.equals(Base64.getEncoder().encodeToString(md5(r.body)))) {
            throw new OssError(400, "InvalidDigest", "The Content-MD5 you specified was invalid.");
        }
    }

    private static String contentType(StubServer.Request r) {
        String type = r.header("Content-Type");
        return type == null || type.isEmpty() ? "application/octet-stream" : type;
    }

    private static void sendXml(HttpExchange ex, String body) throws IOException {
        ossSend(ex, 200, ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + body).getBytes(StandardCharsets.UTF_8));
    }

    private static void ossSend(HttpExchange ex, int status, byte[] body) throws IOException {
        exactHeader(ex, "Content-Type", "application/xml");
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
    }

    private static Field headerMapField;
    private static Object unsafe;

    /**
     * Sets a response header under exactly this name. The JDK server writes every name it is given
     * as "Etag", "Content-type", ...; the OSS SDK copies the response headers into a map that finds
     * "ETag" only under that spelling or all in lower case. So the name goes straight into the
     * header map (through sun.misc.Unsafe: the map field is not open to reflection); where that is
     * not possible the usual spelling is kept.
     */
    @SuppressWarnings("unchecked")
    private static void exactHeader(HttpExchange ex, String name, String value) {
        com.sun.net.httpserver.Headers headers = ex.getResponseHeaders();
        headers.remove(name);
        try {
            if (unsafe == null) {
                Field f = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
                f.setAccessible(true);
                unsafe = f.get(null);
                headerMapField = com.sun.net.httpserver.Headers.class.getDeclaredField("map");
            }
            Class<?> u = unsafe.getClass();
            long offset = (long) u.getMethod("objectFieldOffset", Field.class).invoke(unsafe, headerMapField);
            Map<String, List<String>> map = (Map<String, List<String>>) u.getMethod("getObject", Object.class, long.class)
                    .invoke(unsafe, headers, offset);
            map.put(name, new ArrayList<>(List.of(value)));
        } catch (ReflectiveOperationException | RuntimeException e) {
            headers.set(name, value);
        }
    }

    // ---- public file URLs ----

    private static void file(StubServer.Request r, HttpExchange ex) throws IOException {
        String key = r.path.substring("/files/".length());
        Store.StoredObject o;
        synchronized (r.store) {
            o = r.store.objects.get(key);
        }
        if (o == null) {
            StubServer.send(ex, 404, "text/plain", ("no such file: " + key).getBytes(StandardCharsets.UTF_8));
            return;
        }
        sendFile(r, ex, o);
    }

    /** Sends an object whole, or the one byte range a Range header asks for (as video players do). */
    private static void sendFile(StubServer.Request r, HttpExchange ex, Store.StoredObject o) throws IOException {
        long size = o.file.length();
        long start = 0;
        long end = size - 1;
        int status = 200;
        String range = r.header("Range");
        Matcher m = range == null ? null : Pattern.compile("bytes=(\\d*)-(\\d*)").matcher(range.trim());
        if (m != null && m.matches() && !(m.group(1).isEmpty() && m.group(2).isEmpty())) {
            if (m.group(1).isEmpty()) {
                start = Math.max(0, size - Long.parseLong(m.group(2)));
            } else {
                start = Long.parseLong(m.group(1));
                if (!m.group(2).isEmpty()) end = Math.min(end, Long.parseLong(m.group(2)));
            }
            if (start >= size || start > end) {
                ex.getResponseHeaders().set("Content-Range", "bytes */" + size);
                StubServer.send(ex, 416, "text/plain", new byte[0]);
                return;
            }
            status = 206;
            ex.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + size);
        }
        long length = end - start + 1;
        ex.getResponseHeaders().set("Content-Type", o.contentType);
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        ex.getResponseHeaders().set("Last-Modified",
                DateTimeFormatter.RFC_1123_DATE_TIME.format(Instant.ofEpochMilli(o.lastModified).atZone(ZoneOffset.UTC)));
        if (r.method.equals("HEAD")) {
            ex.getResponseHeaders().set("Content-Length", String.valueOf(size));
            ex.sendResponseHeaders(status, -1);
            return;
        }
        ex.sendResponseHeaders(status, length == 0 ? -1 : length);
        if (length == 0) return;
        try (RandomAccessFile in = new RandomAccessFile(o.file, "r"); OutputStream out = ex.getResponseBody()) {
            in.seek(start);
            byte[] buffer = new byte[64 * 1024];
            long left = length;
            while (left > 0) {
                int n = in.read(buffer, 0, (int) Math.min(buffer.length, left));
                if (n < 0) break;
                out.write(buffer, 0, n);
                left -= n;
            }
        }
    }

    // ---- speech to text ----

    private static Object taskSubmit(StubServer.Request r) {
        Store.Account a = r.account();
        JsonObject body = r.json();
        String fileUrl = string(body, "fileUrl", "original_url");
        if (fileUrl.isEmpty()) throw new StubServer.ApiError(400, "音频地址不能为空");
        Store.SpeechTask task = new Store.SpeechTask();
        task.id = UUID.randomUUID().toString();
        task.accountId = a.id;
        task.fileUrl = fileUrl;
        task.wordsPerLine = parseInt(string(body, "wordsPerLine", "words_per_line"), 0);
        task.audioDuration = (long) parseDouble(string(body, "audioDuration", "duration"), 0);
        task.createdAt = System.currentTimeMillis();
        r.store.speechTasks.put(task.id, task);
        Store store = r.store;
        SPEECH.execute(() -> recognise(store, task));
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("resp", task.id);
        return data;
    }

    private static Object taskInfo(StubServer.Request r) {
        Store.Account a = r.account();
        JsonObject body = r.json();
        String id = string(body, "jobId", "task_id");
        Store.SpeechTask task = r.store.speechTasks.get(id);
        if (task == null || task.accountId != a.id) throw new StubServer.ApiError(400, "任务不存在");
        String resp;
        if (!task.done) {
            resp = status(task.id, CODE_PROCESSING, "processing");
        } else if (task.error != null) {
            resp = status(task.id, CODE_FAILED, task.error);
        } else {
            resp = task.result;
        }
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("resp", resp);
        return data;
    }

    private static String status(String id, int code, String message) {
        JsonObject o = new JsonObject();
        o.addProperty("id", id);
        o.addProperty("code", code);
        o.addProperty("message", message);
        o.addProperty("duration", 0);
        o.add("utterances", new JsonArray());
        return StubServer.GSON.toJson(o);
    }

    /** Runs on the speech thread: fetches the audio, recognises it and records the result. */
    private static void recognise(Store store, Store.SpeechTask task) {
        String result = null;
        String error;
        File work = null;
        try {
            work = Files.createTempDirectory("stub-asr").toFile();
            File source = fetchAudio(store, task.fileUrl, new File(work, "source"));
            File wav = new File(work, "audio16k.wav");
            toPcm16kMono(source, wav);
            long durationMs = wavDataBytes(wav) * 1000L / (16000 * 2);
            List<Word> words = runPocketsphinx(wav);
            result = toResult(task, words, durationMs);
            error = null;
        } catch (Exception e) {
            error = "语音识别失败: " + e.getMessage();
        } finally {
            if (work != null) {
                File[] files = work.listFiles();
                if (files != null) for (File f : files) f.delete();
                work.delete();
            }
        }
        synchronized (store) {
            task.result = result;
            task.error = error;
            task.done = true;
        }
    }

    /** The audio at url: read from the store when it is one of its own files, else downloaded. */
    private static File fetchAudio(Store store, String url, File target) throws IOException {
        String own = store.baseUrl + "files/";
        if (!store.baseUrl.isEmpty() && url.startsWith(own)) {
            String key = URI.create(url).getPath().substring("/files/".length());
            Store.StoredObject o;
            synchronized (store) {
                o = store.objects.get(key);
            }
            if (o == null) throw new IOException("音频文件不存在: " + key);
            Files.copy(o.file.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
            return target;
        }
        HttpURLConnection c = (HttpURLConnection) URI.create(url).toURL().openConnection();
        c.setConnectTimeout(15_000);
        c.setReadTimeout(60_000);
        if (c.getResponseCode() / 100 != 2) throw new IOException("下载音频失败: HTTP " + c.getResponseCode());
        try (InputStream in = c.getInputStream()) {
            Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        return target;
    }

    /** pocketsphinx reads 16 kHz mono 16-bit PCM: ffmpeg converts anything else to it. */
    private static void toPcm16kMono(File source, File wav) throws IOException, InterruptedException {
        if (isPcm16kMono(source)) {
            Files.copy(source.toPath(), wav.toPath(), StandardCopyOption.REPLACE_EXISTING);
            return;
        }
        Process p = new ProcessBuilder("ffmpeg", "-y", "-loglevel", "error", "-i", source.getAbsolutePath(),
                "-ar", "16000", "-ac", "1", "-c:a", "pcm_s16le", wav.getAbsolutePath())
                .redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (!p.waitFor(5, TimeUnit.MINUTES) || p.exitValue() != 0 || !wav.isFile()) {
            p.destroyForcibly();
            throw new IOException("音频解码失败 " + out.trim());
        }
    }

    private static boolean isPcm16kMono(File f) throws IOException {
        byte[] h = new byte[36];
        try (InputStream in = new FileInputStream(f)) {
            if (in.readNBytes(h, 0, h.length) < h.length) return false;
        }
        return new String(h, 0, 4, StandardCharsets.US_ASCII).equals("RIFF")
                && new String(h, 8, 8, StandardCharsets.US_ASCII).equals("WAVEfmt ")
                && le16(h, 20) == 1 && le16(h, 22) == 1 && le32(h, 24) == 16000 && le16(h, 34) == 16;
    }

    /** Size of the WAV's data chunk (0 when there is none). */
    private static long wavDataBytes(File wav) throws IOException {
        try (RandomAccessFile f = new RandomAccessFile(wav, "r")) {
            long pos = 12;
            byte[] h = new byte[8];
            while (pos + 8 <= f.length()) {
                f.seek(pos);
                f.readFully(h);
                long size = le32(h, 4) & 0xFFFFFFFFL;
                if (new String(h, 0, 4, StandardCharsets.US_ASCII).equals("data")) {
                    return Math.min(size, f.length() - pos - 8);
                }
                pos += 8 + size + (size & 1);
            }
        }
        return 0;
    }

    private static final class Word {
        final String text;
        final double start;
        final double end;
        /** First word of one of the recogniser's segments. */
        final boolean segmentStart;

        Word(String text, double start, double end, boolean segmentStart) {
            this.text = text;
            this.start = start;
            this.end = end;
            this.segmentStart = segmentStart;
        }
    }

    /**
     * Runs pocketsphinx_continuous with word times. It prints, per segment it finds, the hypothesis
     * and then one "word start end probability" line per token, from <s> to </s>; pauses are <sil>.
     * A pause of PAUSE_SPLIT_SECONDS or more is kept as a segment start on the next word.
     */
    private static List<Word> runPocketsphinx(File wav) throws IOException, InterruptedException {
        Process p;
        try {
            p = new ProcessBuilder("pocketsphinx_continuous", "-infile", wav.getAbsolutePath(), "-time", "yes",
                    "-logfn", "/dev/null").redirectErrorStream(false).start();
        } catch (IOException e) {
            throw new IOException("未安装语音识别 (apt-get install pocketsphinx pocketsphinx-en-us)");
        }
        p.getOutputStream().close();
        Thread drain = new Thread(() -> {
            try (InputStream err = p.getErrorStream()) {
                err.transferTo(OutputStream.nullOutputStream());
            } catch (IOException ignored) {
            }
        });
        drain.setDaemon(true);
        drain.start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (!p.waitFor(10, TimeUnit.MINUTES)) {
            p.destroyForcibly();
            throw new IOException("语音识别超时");
        }
        if (p.exitValue() != 0) throw new IOException("语音识别出错 (exit " + p.exitValue() + ")");
        List<Word> words = new ArrayList<>();
        boolean newSegment = true;
        for (String line : out.split("\n")) {
            Matcher m = WORD_LINE.matcher(line.trim());
            if (!m.matches()) continue;
            String token = m.group(1);
            double start = Double.parseDouble(m.group(2));
            double end = Double.parseDouble(m.group(3));
            if (token.equals("<s>") || token.equals("</s>")) {
                newSegment = true;
                continue;
            }
            if (token.equals("<sil>")) {
                if (end - start >= PAUSE_SPLIT_SECONDS) newSegment = true;
                continue;
            }
            if (token.startsWith("<") || token.startsWith("[") || token.startsWith("++")) continue;
            String text = token.replaceAll("\\(\\d+\\)$", "");
            words.add(new Word(text, start, end, newSegment));
            newSegment = false;
        }
        return words;
    }

    /** The result as the app reads it (HuoShanReturnSubtitle): utterances with their timed words, times in ms. */
    private static String toResult(Store.SpeechTask task, List<Word> words, long durationMs) {
        JsonArray utterances = new JsonArray();
        List<Word> line = new ArrayList<>();
        for (Word w : words) {
            boolean full = task.wordsPerLine > 0 && line.size() >= task.wordsPerLine;
            if (!line.isEmpty() && (w.segmentStart || full)) {
                utterances.add(utterance(line));
                line.clear();
            }
            line.add(w);
        }
        if (!line.isEmpty()) utterances.add(utterance(line));
        JsonObject o = new JsonObject();
        o.addProperty("id", task.id);
        o.addProperty("code", 0);
        o.addProperty("message", "Success");
        o.addProperty("duration", durationMs > 0 ? durationMs : task.audioDuration);
        o.add("utterances", utterances);
        return StubServer.GSON.toJson(o);
    }

    private static JsonObject utterance(List<Word> line) {
        JsonArray words = new JsonArray();
        StringBuilder text = new StringBuilder();
        for (Word w : line) {
            if (text.length() > 0) text.append(' ');
            text.append(w.text);
            JsonObject word = new JsonObject();
            word.addProperty("text", w.text);
            word.addProperty("start_time", Math.round(w.start * 1000));
            word.addProperty("end_time", Math.round(w.end * 1000));
            words.add(word);
        }
        JsonObject u = new JsonObject();
        u.addProperty("text", text.toString());
        u.addProperty("start_time", Math.round(line.get(0).start * 1000));
        u.addProperty("end_time", Math.round(line.get(line.size() - 1).end * 1000));
        u.addProperty("definite", true);
        u.add("words", words);
        return u;
    }

    // ---- scripts and shooting logs ----

    /**
     * Reports a shot or imported video of a script. Without a log id a new log is made, which uses
     * one of the account's shooting times; with one, that log's status is updated.
     */
    private static Object videoReport(StubServer.Request r) {
        Store.Account a = r.account();
        JsonObject body = r.json();
        int scriptId = parseInt(string(body, "id", "plan_id"), 0);
        int shootStatus = parseInt(string(body, "shootStatus", "shoot_status"), 1);
        int logId = parseInt(string(body, "logId", "log_id"), 0);
        Store.VideoLog log;
        if (logId > 0) {
            log = r.store.videoLogs.get(logId);
            if (log == null || log.accountId != a.id) throw new StubServer.ApiError(400, "视频记录不存在");
            log.shootStatus = shootStatus;
            log.updateTime = System.currentTimeMillis();
        } else {
            log = r.store.newVideoLog(a.id, scriptId, shootStatus);
            a.usedTimes++;
        }
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("id", log.scriptId);
        data.put("shootStatus", log.shootStatus);
        data.put("logId", log.logId);
        return data;
    }

    /** A script of the account's own to hold an imported video's subtitles. */
    private static Object createVideoScript(StubServer.Request r) {
        Store.Account a = r.account();
        Store.UserScript s = r.store.newUserScript(a.id);
        s.source = "video";
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("id", s.id);
        data.put("shootStatus", 0);
        data.put("logId", 0);
        return data;
    }

    /**
     * Updates a script of the account's own. The edit screen sends title, subTitle and content; the
     * video import sends source, subtitle (the recognised SubtitleInfo list as JSON) and notice. A
     * video script without content of its own gets the subtitles' text as content.
     */
    private static Object updateUserScript(StubServer.Request r) {
        Store.Account a = r.account();
        JsonObject body = r.json();
        Store.UserScript s = r.store.userScripts.get(parseInt(string(body, "id"), 0));
        if (s == null || s.accountId != a.id) throw new StubServer.ApiError(400, "脚本不存在");
        if (body.has("title")) s.title = string(body, "title");
        if (body.has("subTitle")) s.subTitle = string(body, "subTitle");
        if (body.has("content")) s.content = string(body, "content");
        if (body.has("source")) s.source = string(body, "source");
        if (body.has("notice")) s.notice = string(body, "notice");
        if (body.has("subtitle")) {
            JsonElement parsed;
            try {
                parsed = JsonParser.parseString(string(body, "subtitle"));
            } catch (RuntimeException e) {
                throw new StubServer.ApiError(400, "字幕格式错误");
            }
            if (!parsed.isJsonArray()) throw new StubServer.ApiError(400, "字幕格式错误");
            s.subtitle = parsed.toString();
            if (!body.has("content") && s.content.isEmpty()) {
                StringBuilder text = new StringBuilder();
                for (JsonElement e : parsed.getAsJsonArray()) {
                    if (!e.isJsonObject() || !e.getAsJsonObject().has("text")) continue;
                    String t = e.getAsJsonObject().get("text").isJsonNull() ? "" : e.getAsJsonObject().get("text").getAsString();
                    if (t.isEmpty()) continue;
                    if (text.length() > 0) text.append('\n');
                    text.append(t);
                }
                s.content = text.toString();
            }
        }
        s.updateTime = System.currentTimeMillis();
        return null;
    }

    // ---- helpers ----

    /** The first of the given names the body has (as the app spells it in one place or another), as text. */
    private static String string(JsonObject body, String... names) {
        for (String n : names) {
            if (body.has(n) && !body.get(n).isJsonNull()) {
                JsonElement e = body.get(n);
                return e.isJsonPrimitive() ? e.getAsString() : e.toString();
            }
        }
        return "";
    }

    private static int parseInt(String s, int fallback) {
        try {
            return s == null || s.isEmpty() ? fallback : (int) Double.parseDouble(s);
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    private static double parseDouble(String s, double fallback) {
        try {
            return s == null || s.isEmpty() ? fallback : Double.parseDouble(s);
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    private static String randomToken(int bytes) {
        byte[] b = new byte[bytes];
        RANDOM.nextBytes(b);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(b);
    }

    private static String randomHex(int bytes) {
        byte[] b = new byte[bytes];
        RANDOM.nextBytes(b);
        return hex(b);
    }

    private static String hmacSha1(String secret, String data) {
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
            return Base64.getEncoder().encodeToString(mac.doFinal(data.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] md5(byte[] data) {
        try {
            return MessageDigest.getInstance("MD5").digest(data);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String md5Etag(byte[] data) {
        return "\"" + hex(md5(data)) + "\"";
    }

    private static String stripQuotes(String etag) {
        return etag.replace("\"", "").trim();
    }

    private static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02X", x));
        return sb.toString();
    }

    private static final long[] CRC64_TABLE = new long[256];

    static {
        // CRC-64/ECMA-182 as OSS reports it (x-oss-hash-crc64ecma): reflected, all-ones start and end.
        for (int i = 0; i < 256; i++) {
            long crc = i;
            for (int j = 0; j < 8; j++) crc = (crc & 1) != 0 ? (crc >>> 1) ^ 0xC96C5795D7870F42L : crc >>> 1;
            CRC64_TABLE[i] = crc;
        }
    }

    private static long crc64(byte[] data) {
        return crc64(0, data);
    }

    /** Continues a CRC-64 over more data: crc64(crc64(0, a), b) == crc64(0, a + b). */
    private static long crc64(long crc, byte[] data) {
        crc = ~crc;
        for (byte b : data) crc = CRC64_TABLE[(int) ((crc ^ b) & 0xFF)] ^ (crc >>> 8);
        return ~crc;
    }

    private static int le16(byte[] b, int off) {
        return (b[off] & 0xFF) | (b[off + 1] & 0xFF) << 8;
    }

    private static int le32(byte[] b, int off) {
        return (b[off] & 0xFF) | (b[off + 1] & 0xFF) << 8 | (b[off + 2] & 0xFF) << 16 | (b[off + 3] & 0xFF) << 24;
    }

    private static String xml(String s) {
        if (s == null) return "";
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
