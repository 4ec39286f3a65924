/*
 * Part of the backend stand-in (see StubServer): files sent to infra/file/upload (multipart, e.g. the
 * profile picture). Each is kept on disk under a fresh name and served at
 * <base url>files/uploads/<name> (GET and HEAD), the URL the upload answers with.
 */
package com.lorbezo.stub;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

final class FileUploads {
    static final String PATH_PREFIX = "/files/uploads/";

    /** One part of a multipart/form-data body. */
    static final class Part {
        final String name;
        final String fileName;
        final String contentType;
        final byte[] data;

        Part(String name, String fileName, String contentType, byte[] data) {
            this.name = name;
            this.fileName = fileName;
            this.contentType = contentType;
            this.data = data;
        }
    }

    private static final class Stored {
        final File file;
        final String contentType;

        Stored(File file, String contentType) {
            this.file = file;
            this.contentType = contentType;
        }
    }

    private final Map<String, Stored> files = new HashMap<>();
    private File dir;

    /** Keeps the bytes and returns the name they are served under. */
    synchronized String save(String fileName, String contentType, byte[] data) throws IOException {
        String base = fileName == null ? "" : fileName.replaceAll("[^A-Za-z0-9._-]", "_");
        String name = UUID.randomUUID().toString().replace("-", "") + (base.isEmpty() ? "" : "_" + base);
        File file = new File(dir(), name);
        Files.write(file.toPath(), data);
        files.put(name, new Stored(file, contentType == null || contentType.isEmpty() ? guessType(base) : contentType));
        return name;
    }

    /** Answers GET/HEAD files/uploads/<name> with the stored bytes, or 404. */
    void serve(StubServer.Request r, HttpExchange exchange) throws IOException {
        Stored s;
        synchronized (this) {
            s = files.get(r.path.substring(PATH_PREFIX.length()));
        }
        if (s == null) {
            StubServer.send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        byte[] body = Files.readAllBytes(s.file.toPath());
        if ("HEAD".equals(r.method)) {
            exchange.getResponseHeaders().set("Content-Type", s.contentType);
            exchange.getResponseHeaders().set("Content-Length", String.valueOf(body.length));
            exchange.sendResponseHeaders(200, -1);
            return;
        }
        StubServer.send(exchange, 200, s.contentType, body);
    }

    private File dir() {
        if (dir == null) {
            try {
                dir = Files.createTempDirectory("stub-uploads").toFile();
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return dir;
    }

    private static String guessType(String name) {
        String n = name.toLowerCase(Locale.ROOT);
        if (n.endsWith(".jpg") || n.endsWith(".jpeg")) return "image/jpeg";
        if (n.endsWith(".png")) return "image/png";
        if (n.endsWith(".webp")) return "image/webp";
        if (n.endsWith(".gif")) return "image/gif";
        if (n.endsWith(".mp4")) return "video/mp4";
        return "application/octet-stream";
    }

    /** Splits a multipart/form-data body (boundary from the request's Content-Type) into its parts. */
    static List<Part> parseMultipart(StubServer.Request r) {
        String type = r.header("Content-Type");
        String boundary = null;
        if (type != null) {
            for (String p : type.split(";")) {
                p = p.trim();
                if (p.toLowerCase(Locale.ROOT).startsWith("boundary=")) {
                    boundary = p.substring(9).replace("\"", "");
                }
            }
        }
        if (boundary == null) throw new StubServer.ApiError(400, "请求不是 multipart/form-data");
        byte[] body = r.body;
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        List<Part> parts = new ArrayList<>();
        int pos = indexOf(body, delimiter, 0);
        while (pos >= 0) {
            int start = pos + delimiter.length;
            // "--" after the delimiter closes the body
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break;
            start += 2; // CRLF after the delimiter
            int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            int next = indexOf(body, ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1), start);
            if (headerEnd < 0 || next < 0 || headerEnd > next) break;
            String headers = new String(body, start, headerEnd - start, StandardCharsets.UTF_8);
            String name = null, fileName = null, contentType = null;
            for (String line : headers.split("\r\n")) {
                String lower = line.toLowerCase(Locale.ROOT);
                if (lower.startsWith("content-disposition:")) {
                    name = attribute(line, "name");
                    fileName = attribute(line, "filename");
                } else if (lower.startsWith("content-type:")) {
                    contentType = line.substring(13).trim();
                }
            }
            byte[] data = new byte[next - (headerEnd + 4)];
            System.arraycopy(body, headerEnd + 4, data, 0, data.length);
            parts.add(new Part(name, fileName, contentType, data));
            pos = next + 2;
        }
        return parts;
    }

    private static String attribute(String header, String key) {
        for (String p : header.split(";")) {
            p = p.trim();
            if (p.startsWith(key + "=")) {
                String v = p.substring(key.length() + 1);
                return v.startsWith("\"") && v.endsWith("\"") && v.length() >= 2 ? v.substring(1, v.length() - 1) : v;
            }
        }
        return null;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) continue outer;
            }
            return i;
        }
        return -1;
    }
}
