/*
 * Stand-in for the app's servers: the Flap API (FlapNetwork through FlapService, and the
 * URL-built FlapClient), the issue tracker (JiraClient), the usage upload host (UsageManager) and
 * the ad server (FlintNetwork). None of them can be reached, so this small HTTP server on the JDK's
 * com.sun.net.httpserver answers them from memory. The app finds it only through settings
 * (server_baseurl and the others listed in the README).
 *
 * Start in-process with FlapStubServer.start(0), which returns the base URL, or from main.
 */
package stubs.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.zip.Inflater;

public final class FlapStubServer {

    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    private final HttpServer http;
    final FlapStore store;
    private final FlapApi api;
    private final SideServices side;

    private FlapStubServer(HttpServer http, FlapStore store) {
        this.http = http;
        this.store = store;
        this.api = new FlapApi(store);
        this.side = new SideServices(store);
        http.createContext("/", this::handle);
        http.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "flap-stub-server");
            t.setDaemon(true);
            return t;
        }));
    }

    private static FlapStubServer running;

    /** Starts a server on 127.0.0.1 (port 0 picks a free one) and returns its base URL, without a trailing slash. */
    public static synchronized String start(int port) {
        try {
            HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
            FlapStubServer server = new FlapStubServer(http, FlapStore.load());
            http.start();
            running = server;
            return server.baseUrl();
        } catch (IOException e) {
            throw new IllegalStateException("stub server could not start", e);
        }
    }

    /** Stops the server last started, if any. */
    public static synchronized void stop() {
        if (running != null) {
            running.http.stop(0);
            running = null;
        }
    }

    public String baseUrl() {
        InetSocketAddress address = http.getAddress();
        return "http://" + address.getAddress().getHostAddress() + ":" + address.getPort();
    }

    public static void main(String[] args) throws InterruptedException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        String base = start(port);
        System.out.println("Stub server running at " + base);
        System.out.println("  server_baseurl        = " + base);
        System.out.println("  issue tracker base    = " + base + "/rest/api/2/");
        System.out.println("  ad host               = " + base + "/");
        System.out.println("  usage upload URL      = " + base + "/usage");
        Thread.currentThread().join();
    }

    private void handle(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            Req req = Req.read(exchange);
            String path = req.path;
            if (path.startsWith("/v1/")) {
                reply = api.handle(req);
            } else {
                reply = side.handle(req);
            }
            if (reply == null) {
                reply = Reply.json(404, FlapStore.map("success", false, "errormessage", "no such endpoint: " + path));
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            reply = Reply.json(500, FlapStore.map("success", false, "errormessage", String.valueOf(e)));
        }
        try {
            exchange.getResponseHeaders().add("X-Flipboard-Server", "stub");
            for (Map.Entry<String, String> h : reply.headers.entrySet()) {
                exchange.getResponseHeaders().add(h.getKey(), h.getValue());
            }
            exchange.getResponseHeaders().add("Content-Type", reply.contentType);
            if (reply.status == 304 || reply.body.length == 0) {
                exchange.sendResponseHeaders(reply.status, -1);
            } else {
                exchange.sendResponseHeaders(reply.status, reply.body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(reply.body);
                }
            }
        } finally {
            exchange.close();
        }
    }

    /** One parsed request: path, query and form fields (repeated keys kept in order), body, caller's base URL. */
    static final class Req {
        String method;
        String path;
        final Map<String, List<String>> query = new LinkedHashMap<>();
        final Map<String, List<String>> form = new LinkedHashMap<>();
        byte[] body = new byte[0];
        String contentType = "";
        com.sun.net.httpserver.Headers headers;
        /** scheme://host:port as the client addressed this server, for absolute URLs in answers. */
        String base;

        static Req read(HttpExchange exchange) throws IOException {
            Req req = new Req();
            req.method = exchange.getRequestMethod();
            // Collapse doubled slashes, so a server_baseurl given with a trailing slash works too.
            req.path = exchange.getRequestURI().getRawPath().replaceAll("/{2,}", "/");
            parseForm(exchange.getRequestURI().getRawQuery(), req.query);
            req.headers = exchange.getRequestHeaders();
            String host = exchange.getRequestHeaders().getFirst("Host");
            if (host == null) {
                InetSocketAddress local = exchange.getLocalAddress();
                host = local.getAddress().getHostAddress() + ":" + local.getPort();
            }
            req.base = "http://" + host;
            byte[] raw = readAll(exchange.getRequestBody());
            String encoding = exchange.getRequestHeaders().getFirst("Content-Encoding");
            req.body = encoding != null && encoding.toLowerCase().contains("deflate") ? inflate(raw) : raw;
            String type = exchange.getRequestHeaders().getFirst("Content-Type");
            req.contentType = type == null ? "" : type;
            if (req.contentType.startsWith("application/x-www-form-urlencoded") && req.body.length > 0) {
                parseForm(new String(req.body, StandardCharsets.UTF_8), req.form);
            }
            return req;
        }

        /** The uid the app put in the path's last segment ({uid}) or in the userid parameter; 0 if none. */
        long uid() {
            String last = path.substring(path.lastIndexOf('/') + 1);
            if (last.matches("-?\\d+") && !"0".equals(last)) {
                return Long.parseLong(last);
            }
            String id = param("userid");
            return id != null && id.matches("-?\\d+") ? Long.parseLong(id) : 0L;
        }

        /** Path without the trailing /{uid} segment, e.g. "/v1/flipboard/login". */
        String endpoint() {
            int idx = path.lastIndexOf('/');
            String last = path.substring(idx + 1);
            return last.matches("(?i)-?\\d+|\\{uid\\}|%7Buid%7D") ? path.substring(0, idx) : path;
        }

        /** First value of a form field, else of a query parameter. */
        String param(String name) {
            List<String> values = form.get(name);
            if (values == null || values.isEmpty()) {
                values = query.get(name);
            }
            return values == null || values.isEmpty() ? null : values.get(0);
        }

        /** Every value of a field, form first then query. */
        List<String> params(String name) {
            List<String> all = new ArrayList<>();
            all.addAll(form.getOrDefault(name, Collections.emptyList()));
            all.addAll(query.getOrDefault(name, Collections.emptyList()));
            return all;
        }

        int intParam(String name, int def) {
            String v = param(name);
            try {
                return v == null ? def : Integer.parseInt(v.trim());
            } catch (NumberFormatException e) {
                return def;
            }
        }

        boolean boolParam(String name) {
            return "true".equalsIgnoreCase(param(name)) || "1".equals(param(name));
        }

        static void parseForm(String raw, Map<String, List<String>> into) {
            if (raw == null || raw.isEmpty()) {
                return;
            }
            for (String pair : raw.split("&")) {
                if (pair.isEmpty()) {
                    continue;
                }
                int eq = pair.indexOf('=');
                String key = decode(eq < 0 ? pair : pair.substring(0, eq));
                String value = eq < 0 ? "" : decode(pair.substring(eq + 1));
                into.computeIfAbsent(key, k -> new ArrayList<>()).add(value);
            }
        }

        private static String decode(String s) {
            try {
                return URLDecoder.decode(s, "UTF-8");
            } catch (IllegalArgumentException | java.io.UnsupportedEncodingException e) {
                return s;
            }
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    /** Inflates a zlib or raw deflate body; a body that is neither is taken as it is. */
    static byte[] inflate(byte[] data) {
        for (boolean nowrap : new boolean[]{false, true}) {
            Inflater inflater = new Inflater(nowrap);
            try {
                inflater.setInput(data);
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buf = new byte[8192];
                while (!inflater.finished()) {
                    int n = inflater.inflate(buf);
                    if (n == 0 && (inflater.needsInput() || inflater.needsDictionary())) {
                        break;
                    }
                    out.write(buf, 0, n);
                }
                if (inflater.finished()) {
                    return out.toByteArray();
                }
            } catch (java.util.zip.DataFormatException ignored) {
                // try the next form
            } finally {
                inflater.end();
            }
        }
        return data;
    }

    /** An answer: status, content type, body and extra headers. */
    static final class Reply {
        int status = 200;
        String contentType = "application/json;charset=UTF-8";
        byte[] body = new byte[0];
        final Map<String, String> headers = new LinkedHashMap<>();

        static Reply json(Object value) {
            return json(200, value);
        }

        static Reply json(int status, Object value) {
            Reply r = new Reply();
            r.status = status;
            r.body = GSON.toJson(value).getBytes(StandardCharsets.UTF_8);
            return r;
        }

        /** Several JSON values, one per line: the streamed form the app reads with parseStream. */
        static Reply stream(List<?> values) {
            StringBuilder sb = new StringBuilder();
            for (Object v : values) {
                sb.append(GSON.toJson(v)).append('\n');
            }
            Reply r = new Reply();
            r.body = sb.toString().getBytes(StandardCharsets.UTF_8);
            return r;
        }

        static Reply bytes(int status, String type, byte[] body) {
            Reply r = new Reply();
            r.status = status;
            r.contentType = type;
            r.body = body;
            return r;
        }
    }
}
