/*
 * Stand-in for the app's backend (the effect catalogue and its JSON host, the CDN, news,
 * tutorials, other apps, counts, frames, notification registration, the community API, custom
 * style training and render credits), which is not part of this build. A small JDK
 * com.sun.net.httpserver server on 127.0.0.1 at a free port, started in-process by the tests and
 * the launcher; the app is pointed at it with ServerConfig.putString(ctx, "server_url", url()).
 * It does the work from its data (stubs/server/data/*.json), the requests and what it has stored
 * since it started: paging, search, sign-in with tokens, uploads, comments, likes, follows,
 * training (a plain stand-in: progress advances on each list request, then the style's model is
 * made from its picture). Paths and fields are the ones the app's code builds and parses.
 *
 * Usage: LocalServer server = LocalServer.start(); server.url(); ... server.stop();
 */
package io.zentevan.stubs.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class LocalServer {

    /** A part of the server: answers the requests it knows, null for the others. */
    interface Handler {
        Reply handle(Request request) throws Exception;
    }

    /** Folder of the data files, relative to the working directory (the project root). */
    static final String DATA_DIR = "stubs/server/data";

    private final HttpServer http;
    private final ExecutorService executor;
    private final String url;
    final JsonObject settings;
    final Catalogue catalogue;
    final Community community;
    final Styles styles;
    final Devices devices;
    private final List<Handler> handlers = new ArrayList<>();
    /** "METHOD path?query" of every request served, in order. */
    private final List<String> requestLog = java.util.Collections.synchronizedList(new ArrayList<>());
    /** Page size set by a test; 0 for the setting's. */
    private volatile int pageSizeOverride;

    private LocalServer() throws IOException {
        settings = loadJson("settings.json");
        devices = new Devices();
        catalogue = new Catalogue(this);
        community = new Community(this);
        styles = new Styles(this);
        // Styles first: it owns /api/v1/users/<id>/painnts and can_post under the community paths.
        handlers.add(styles);
        handlers.add(community);
        handlers.add(catalogue);
        handlers.add(devices);

        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "local-server");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(executor);
        url = "http://127.0.0.1:" + http.getAddress().getPort();
        http.createContext("/", this::serve);
    }

    /** Starts a server with the data files' content and nothing else stored. */
    public static LocalServer start() {
        try {
            LocalServer server = new LocalServer();
            server.http.start();
            return server;
        } catch (IOException e) {
            throw new IllegalStateException("local server not started: " + e, e);
        }
    }

    /** "http://127.0.0.1:&lt;port&gt;", without a trailing '/'. */
    public String url() {
        return url;
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
    }

    ///////////////////////////// What tests may look at /////////////////////////////

    /** Number of reports (flags) of creations, comments or styles received. */
    public int reportCount(String kind, int id) {
        return devices.reportCount(kind, id);
    }

    /**
     * How many requests were served whose "METHOD path?query" starts with prefix (e.g.
     * "GET /json/painnt/2?cat=1").
     */
    public int requestCount(String prefix) {
        int count = 0;
        synchronized (requestLog) {
            for (String line : requestLog) {
                count += line.startsWith(prefix) ? 1 : 0;
            }
        }
        return count;
    }

    /** Tests: the lists are paged by size (0 goes back to the page_size setting). */
    public void setPageSize(int size) {
        pageSizeOverride = size;
    }

    ///////////////////////////// Serving /////////////////////////////

    private void serve(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getRawQuery();
        requestLog.add(exchange.getRequestMethod().toUpperCase() + " " + exchange.getRequestURI().getRawPath() + (query != null ? "?" + query : ""));
        Reply reply;
        try {
            Request request = new Request(exchange, url);
            reply = dispatch(request);
        } catch (Exception | Error e) {
            reply = Reply.error(500, "server_error", String.valueOf(e));
        }
        boolean head = exchange.getRequestMethod().equalsIgnoreCase("HEAD");
        exchange.getResponseHeaders().set("Content-Type", reply.contentType);
        exchange.getResponseHeaders().set("Cache-Control", "no-cache");
        if (head) {
            exchange.getResponseHeaders().set("Content-Length", Integer.toString(reply.body.length));
            exchange.sendResponseHeaders(reply.status, -1);
        } else {
            exchange.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply.body);
            }
        }
        exchange.close();
    }

    private Reply dispatch(Request request) throws Exception {
        if (request.segments.isEmpty()) {
            return Reply.text(200, "painnt local server");
        }
        String token = request.token();
        if (token != null && !token.isEmpty()) {
            request.userId = community.userOfToken(token);
            // A token that came with the request must be valid, whatever the call.
            if (request.userId == 0) {
                return Reply.unauthorized();
            }
        }
        for (Handler handler : handlers) {
            Reply reply = handler.handle(request);
            if (reply != null) {
                return reply;
            }
        }
        return Reply.notFound(request.path);
    }

    ///////////////////////////// Data /////////////////////////////

    static JsonObject loadJson(String name) {
        return JsonParser.parseString(new String(loadBytes(name), StandardCharsets.UTF_8)).getAsJsonObject();
    }

    /**
     * A data file: from stubs/server/data under the working directory, else a class path
     * resource data/&lt;name&gt;, else stubs/server/data above the folder this class was loaded from.
     */
    static byte[] loadBytes(String name) {
        try {
            File file = new File(DATA_DIR, name);
            if (file.isFile()) {
                return Files.readAllBytes(file.toPath());
            }
            InputStream resource = LocalServer.class.getClassLoader().getResourceAsStream("data/" + name);
            if (resource != null) {
                try (InputStream in = resource) {
                    return in.readAllBytes();
                }
            }
            if (LocalServer.class.getProtectionDomain().getCodeSource() != null) {
                File dir = new File(LocalServer.class.getProtectionDomain().getCodeSource().getLocation().toURI());
                for (; dir != null; dir = dir.getParentFile()) {
                    File candidate = new File(new File(dir, DATA_DIR), name);
                    if (candidate.isFile()) {
                        return Files.readAllBytes(candidate.toPath());
                    }
                }
            }
        } catch (IOException | URISyntaxException | RuntimeException e) {
            throw new IllegalStateException("cannot read data file " + name + ": " + e, e);
        }
        throw new IllegalStateException("data file " + name + " not found (working directory " + new File(".").getAbsolutePath() + ")");
    }

    int setting(String name, int fallback) {
        return settings.has(name) ? settings.get(name).getAsInt() : fallback;
    }

    int pageSize() {
        return pageSizeOverride > 0 ? pageSizeOverride : setting("page_size", 20);
    }

    /** A text of the data: a plain string, or an object of texts by language ("en" the fallback). */
    static String text(JsonElement value, String lang) {
        if (value == null || value.isJsonNull()) {
            return "";
        }
        if (!value.isJsonObject()) {
            return value.getAsString();
        }
        JsonObject texts = value.getAsJsonObject();
        if (lang != null && texts.has(lang)) {
            return texts.get(lang).getAsString();
        }
        if (texts.has("en")) {
            return texts.get("en").getAsString();
        }
        return texts.entrySet().isEmpty() ? "" : texts.entrySet().iterator().next().getValue().getAsString();
    }

    static String str(JsonObject o, String name, String fallback) {
        return o.has(name) && !o.get(name).isJsonNull() ? o.get(name).getAsString() : fallback;
    }

    static int num(JsonObject o, String name, int fallback) {
        return o.has(name) && !o.get(name).isJsonNull() ? o.get(name).getAsInt() : fallback;
    }

    static boolean flag(JsonObject o, String name) {
        return o.has(name) && o.get(name).getAsBoolean();
    }

    /** Time as the community API writes it: UTC, "yyyy-MM-dd'T'HH:mm:ss". */
    static String iso(long millis) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(millis));
    }

    /** The time a seed entry stands for: now less its "minutes_ago" or "days_ago". */
    static long seedTime(JsonObject o) {
        long ago = num(o, "minutes_ago", 0) * 60_000L + num(o, "days_ago", 0) * 86_400_000L;
        return System.currentTimeMillis() - ago;
    }

    /** Items of page (1-based) of list, size a page. */
    static <T> List<T> page(List<T> list, int page, int size) {
        int from = (page - 1) * size;
        if (from >= list.size() || from < 0) {
            return new ArrayList<>();
        }
        return new ArrayList<>(list.subList(from, Math.min(list.size(), from + size)));
    }

    /** A small web page (the public links of creations, tutorials and news). */
    static Reply webPage(String title, String body) {
        String html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + escape(title) + "</title></head><body><h1>"
                + escape(title) + "</h1>" + body + "</body></html>";
        return new Reply(200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
    }

    /** HTML-escaped text, as android.text.TextUtils.htmlEncode writes it. */
    static String escape(String text) {
        StringBuilder sb = new StringBuilder();
        for (char c : text.toCharArray()) {
            switch (c) {
                case '<':
                    sb.append("&lt;");
                    break;
                case '>':
                    sb.append("&gt;");
                    break;
                case '&':
                    sb.append("&amp;");
                    break;
                case '\'':
                    sb.append("&#39;");
                    break;
                case '"':
                    sb.append("&quot;");
                    break;
                default:
                    sb.append(c);
            }
        }
        return sb.toString();
    }

    /** Runs a server until the process is stopped: java ... io.zentevan.stubs.server.LocalServer */
    public static void main(String[] args) throws InterruptedException {
        LocalServer server = start();
        System.out.println(server.url());
        Thread.currentThread().join();
    }
}
