/*
 * Part of the stand-in for the app's backend (see LocalServer): one HTTP request as the handlers
 * see it, with its path split into segments, its query and form fields (url-encoded or
 * multipart/form-data, as com.obvotra.components.network.HttpUtils sends them: file parts named
 * file, image, user[image] ... carry the bytes of the local file) and the signed-in user, if any.
 */
package io.zentevan.stubs.server;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class Request {

    /** Largest body read: a few photos. */
    private static final int MAX_BODY = 64 * 1024 * 1024;

    /** An uploaded file part. */
    static final class Upload {
        final String fileName;
        final byte[] bytes;

        Upload(String fileName, byte[] bytes) {
            this.fileName = fileName;
            this.bytes = bytes;
        }
    }

    final String method;
    final String path;
    /** Path segments, URL-decoded: "/json/painnt/2" gives [json, painnt, 2]. */
    final List<String> segments = new ArrayList<>();
    final Map<String, String> query = new HashMap<>();
    final Map<String, String> form = new HashMap<>();
    final Map<String, Upload> files = new HashMap<>();
    final Map<String, List<String>> headers;
    /** The base URL of this server, for the URLs in the answers. */
    final String base;
    /** Id of the user whose token came with the request, 0 without one. */
    int userId;

    Request(HttpExchange exchange, String base) throws IOException {
        this.method = exchange.getRequestMethod().toUpperCase();
        this.path = exchange.getRequestURI().getRawPath();
        this.headers = exchange.getRequestHeaders();
        this.base = base;
        for (String segment : path.split("/")) {
            if (!segment.isEmpty()) {
                segments.add(decode(segment));
            }
        }
        parsePairs(exchange.getRequestURI().getRawQuery(), query);
        if (method.equals("POST") || method.equals("PUT")) {
            byte[] body = readBody(exchange.getRequestBody());
            String type = header("Content-Type");
            if (type != null && type.toLowerCase().startsWith("multipart/")) {
                parseMultipart(body, boundary(type));
            } else if (body.length > 0) {
                parsePairs(new String(body, StandardCharsets.UTF_8), form);
            }
        }
    }

    String header(String name) {
        for (Map.Entry<String, List<String>> e : headers.entrySet()) {
            if (e.getKey().equalsIgnoreCase(name) && !e.getValue().isEmpty()) {
                return e.getValue().get(0);
            }
        }
        return null;
    }

    /** Segment i, or "" past the end. */
    String seg(int i) {
        return i < segments.size() ? segments.get(i) : "";
    }

    /** Segment i of typed text, decoded as URLEncoder writes it: '+' is a space, %2B a plus. */
    String words(int i) {
        String[] raw = path.replaceFirst("^/+", "").split("/+");
        return i < raw.length ? decode(raw[i].replace('+', ' ')) : "";
    }

    boolean is(String method, String... pattern) {
        if (!this.method.equals(method) && !(method.equals("GET") && this.method.equals("HEAD"))) {
            return false;
        }
        if (pattern.length != segments.size()) {
            return false;
        }
        for (int i = 0; i < pattern.length; i++) {
            if (!pattern[i].equals("*") && !pattern[i].equals(segments.get(i))) {
                return false;
            }
        }
        return true;
    }

    /** A form field, else a query parameter, else null. */
    String param(String name) {
        String value = form.get(name);
        return value != null ? value : query.get(name);
    }

    String param(String name, String fallback) {
        String value = param(name);
        return value != null ? value : fallback;
    }

    int intParam(String name, int fallback) {
        return toInt(param(name), fallback);
    }

    /** The "page" parameter, at least 1. */
    int page() {
        return Math.max(1, intParam("page", 1));
    }

    static int toInt(String value, int fallback) {
        if (value == null) {
            return fallback;
        }
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    /** The token of "Authorization: Bearer ...", else of the form field "token". */
    String token() {
        String auth = header("Authorization");
        if (auth != null && auth.startsWith("Bearer ")) {
            return auth.substring(7).trim();
        }
        return form.get("token");
    }

    private static byte[] readBody(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
            if (out.size() > MAX_BODY) {
                throw new IOException("request body too large");
            }
        }
        return out.toByteArray();
    }

    static String decode(String s) {
        try {
            return URLDecoder.decode(s.replace("+", "%2B"), "UTF-8");
        } catch (IllegalArgumentException | java.io.UnsupportedEncodingException e) {
            return s;
        }
    }

    private static void parsePairs(String text, Map<String, String> into) {
        if (text == null || text.isEmpty()) {
            return;
        }
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            String name = eq >= 0 ? pair.substring(0, eq) : pair;
            String value = eq >= 0 ? pair.substring(eq + 1) : "";
            if (!name.isEmpty()) {
                into.put(decode(name.replace('+', ' ')), decode(value.replace('+', ' ')));
            }
        }
    }

    private static String boundary(String contentType) {
        for (String part : contentType.split(";")) {
            part = part.trim();
            if (part.startsWith("boundary=")) {
                String b = part.substring(9);
                return b.startsWith("\"") && b.endsWith("\"") ? b.substring(1, b.length() - 1) : b;
            }
        }
        return null;
    }

    /**
     * Splits a multipart/form-data body: parts with a filename go to files, the others to form.
     */
    private void parseMultipart(byte[] body, String boundary) {
        if (boundary == null) {
            return;
        }
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delimiter, 0);
        while (pos >= 0) {
            int start = pos + delimiter.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
                break;
            }
            start += 2; // CRLF after the delimiter
            int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            int next = indexOf(body, delimiter, start);
            if (headerEnd < 0 || next < 0) {
                break;
            }
            String partHeaders = new String(body, start, headerEnd - start, StandardCharsets.UTF_8);
            int contentStart = headerEnd + 4;
            int contentEnd = Math.max(contentStart, next - 2); // CRLF before the delimiter
            byte[] content = new byte[contentEnd - contentStart];
            System.arraycopy(body, contentStart, content, 0, content.length);
            String name = null;
            String fileName = null;
            for (String line : partHeaders.split("\r\n")) {
                if (line.toLowerCase().startsWith("content-disposition:")) {
                    name = attribute(line, "name");
                    fileName = attribute(line, "filename");
                }
            }
            if (name != null) {
                if (fileName != null) {
                    files.put(name, new Upload(fileName, content));
                } else {
                    form.put(name, new String(content, StandardCharsets.UTF_8));
                }
            }
            pos = next;
        }
    }

    private static String attribute(String line, String key) {
        for (String part : line.split(";")) {
            part = part.trim();
            if (part.startsWith(key + "=")) {
                String v = part.substring(key.length() + 1);
                return v.startsWith("\"") && v.endsWith("\"") && v.length() >= 2 ? v.substring(1, v.length() - 1) : v;
            }
        }
        return null;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }
}
