/*
 * Part of the stand-in for the app's backend (see LocalServer): an answer to a request, JSON,
 * text or bytes, with the error form the app's parsers recognise (AppUtils.parseJsonStrict
 * rejects an object with "error": {message, type}; CommunityUtils reads "success": false as no
 * data).
 */
package io.zentevan.stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;

final class Reply {

    final int status;
    final String contentType;
    final byte[] body;

    Reply(int status, String contentType, byte[] body) {
        this.status = status;
        this.contentType = contentType;
        this.body = body;
    }

    static Reply json(JsonElement json) {
        return json(200, json);
    }

    static Reply json(int status, JsonElement json) {
        return new Reply(status, "application/json; charset=utf-8", json.toString().getBytes(StandardCharsets.UTF_8));
    }

    static Reply text(int status, String text) {
        return new Reply(status, "text/plain; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
    }

    static Reply bytes(String contentType, byte[] bytes) {
        return new Reply(200, contentType, bytes);
    }

    /** {"data": [...]}, the form of every list of the JSON host. */
    static Reply data(JsonArray data) {
        JsonObject o = new JsonObject();
        o.add("data", data);
        return json(o);
    }

    /** {"success": true, name: value}. */
    static Reply ok(String name, JsonElement value) {
        JsonObject o = new JsonObject();
        o.addProperty("success", true);
        if (name != null) {
            o.add(name, value);
        }
        return json(o);
    }

    static Reply ok() {
        return ok(null, null);
    }

    static Reply error(int status, String type, String message) {
        JsonObject error = new JsonObject();
        error.addProperty("message", message);
        error.addProperty("type", type);
        JsonObject o = new JsonObject();
        o.addProperty("success", false);
        o.add("error", error);
        return json(status, o);
    }

    static Reply unauthorized() {
        return error(401, "unauthorized", "Sign in first: no valid access token");
    }

    static Reply forbidden(String message) {
        return error(403, "forbidden", message);
    }

    static Reply notFound(String what) {
        return error(404, "not_found", what + " not found");
    }

    static Reply badRequest(String message) {
        return error(422, "invalid", message);
    }
}
