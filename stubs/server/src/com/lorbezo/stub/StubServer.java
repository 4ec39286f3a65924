/*
 * Stand-in for the app's backend servers, which can't be reached from here: one small HTTP server
 * on the loopback interface (JDK HttpServer + Gson) answering the routes the app calls with the
 * {code, msg, data} envelope. Its state lives in memory (Store). Each area of the app adds its
 * routes in a class of its own (AuthRoutes, ...), registered in the constructor.
 *
 *   java -cp <test class path> com.lorbezo.stub.StubServer [port]
 */
package com.lorbezo.stub;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

public final class StubServer {
    public static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();

    /** A route: returns the envelope's data, or throws ApiError for a business error. */
    public interface Route {
        Object handle(Request request) throws Exception;
    }

    /** A business error: HTTP 200 with this code and msg, data null. */
    public static final class ApiError extends RuntimeException {
        final int code;

        public ApiError(int code, String msg) {
            super(msg);
            this.code = code;
        }
    }

    /** A route that answers by itself (no envelope), e.g. a file or an event stream. */
    public interface RawRoute {
        void handle(Request request, HttpExchange exchange) throws Exception;
    }

    public static final class Request {
        public final String method;
        public final String path;
        public final Map<String, List<String>> query;
        public final byte[] body;
        public final Store store;
        private final HttpExchange exchange;

        Request(HttpExchange exchange, Store store) throws IOException {
            this.exchange = exchange;
            this.store = store;
            this.method = exchange.getRequestMethod();
            this.path = exchange.getRequestURI().getPath();
            this.query = parseQuery(exchange.getRequestURI().getRawQuery());
            try (InputStream in = exchange.getRequestBody()) {
                this.body = in.readAllBytes();
            }
        }

        public String header(String name) {
            return exchange.getRequestHeaders().getFirst(name);
        }

        public String param(String name) {
            List<String> values = query.get(name);
            return values == null || values.isEmpty() ? null : values.get(0);
        }

        /** The JSON body, or an empty object when there is none. */
        public JsonObject json() {
            if (body.length == 0) return new JsonObject();
            JsonElement e = JsonParser.parseString(new String(body, StandardCharsets.UTF_8));
            return e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
        }

        /** The signed-in account named by the Bearer token; code 401 when there is none. */
        public Store.Account account() {
            Store.Account a = optionalAccount();
            if (a == null) throw new ApiError(401, "账号未登录");
            return a;
        }

        public Store.Account optionalAccount() {
            String auth = header("Authorization");
            if (auth == null || !auth.startsWith("Bearer ")) return null;
            return store.byAccessToken(auth.substring(7).trim());
        }
    }

    public final Store store = new Store();
    private final Map<String, Route> routes = new HashMap<>();
    private final Map<String, RawRoute> rawRoutes = new HashMap<>();
    private HttpServer server;

    public StubServer() {
        AuthRoutes.register(this);
        ContentRoutes.register(this);
        MediaRoutes.register(this);
        EditorRoutes.register(this);
        DigitalHumanRoutes.register(this);
        ChatRoutes.register(this);
        MineRoutes.register(this);
        PayRoutes.register(this);
        DevRoutes.register(this);
    }

    public void route(String method, String path, Route route) {
        routes.put(method + " " + path, route);
    }

    public void rawRoute(String method, String pathPrefix, RawRoute route) {
        rawRoutes.put(method + " " + pathPrefix, route);
    }

    /** Starts on 127.0.0.1 (port 0 picks a free one) and returns the base URL, ending in '/'. */
    public String start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stub-server");
            t.setDaemon(true);
            return t;
        }));
        server.createContext("/", this::dispatch);
        server.start();
        store.baseUrl = baseUrl();
        return store.baseUrl;
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        if (server != null) server.stop(0);
    }

    /** Requests being answered now; tests wait for it to reach 0 before reading the app's state. */
    public final java.util.concurrent.atomic.AtomicInteger inFlight = new java.util.concurrent.atomic.AtomicInteger();

    private void dispatch(HttpExchange exchange) throws IOException {
        inFlight.incrementAndGet();
        try {
            Request request = new Request(exchange, store);
            // The longest matching prefix wins, so a route under another's prefix is reached.
            Map.Entry<String, RawRoute> raw = null;
            for (Map.Entry<String, RawRoute> e : rawRoutes.entrySet()) {
                if ((request.method + " " + request.path).startsWith(e.getKey())
                        && (raw == null || e.getKey().length() > raw.getKey().length())) {
                    raw = e;
                }
            }
            if (raw != null) {
                raw.getValue().handle(request, exchange);
                return;
            }
            Route route = routes.get(request.method + " " + request.path);
            JsonObject envelope = new JsonObject();
            if (route == null) {
                envelope.addProperty("code", 404);
                envelope.addProperty("msg", "no route " + request.method + " " + request.path);
                envelope.add("data", JsonNull.INSTANCE);
            } else {
                try {
                    Object data;
                    synchronized (store) {
                        data = route.handle(request);
                    }
                    envelope.addProperty("code", 0);
                    envelope.addProperty("msg", "");
                    envelope.add("data", GSON.toJsonTree(data));
                } catch (ApiError e) {
                    envelope.addProperty("code", e.code);
                    envelope.addProperty("msg", e.getMessage());
                    envelope.add("data", JsonNull.INSTANCE);
                }
            }
            send(exchange, 200, "application/json;charset=UTF-8", GSON.toJson(envelope).getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            e.printStackTrace();
            send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            exchange.close();
            inFlight.decrementAndGet();
        }
    }

    public static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
    }

    static Map<String, List<String>> parseQuery(String raw) {
        Map<String, List<String>> query = new HashMap<>();
        if (raw == null || raw.isEmpty()) return query;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            String v = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            query.computeIfAbsent(k, x -> new ArrayList<>()).add(v);
        }
        return query;
    }

    private static StubServer shared;

    /**
     * One server per JVM, started on first use on a free port; the app's backend URL setting
     * (system property api.base.url) is pointed at it.
     */
    public static synchronized StubServer shared() throws IOException {
        if (shared == null) {
            StubServer server = new StubServer();
            System.setProperty("api.base.url", server.start(0));
            shared = server;
        }
        return shared;
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8787;
        StubServer server = new StubServer();
        System.out.println("stub server: " + server.start(port));
        Thread.currentThread().join();
    }
}
