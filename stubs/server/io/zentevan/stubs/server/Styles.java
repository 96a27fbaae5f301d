/*
 * Part of the stand-in for the app's backend (see LocalServer): custom styles ("painnts") and
 * render credits. A user may post a style while a free upload is left (fewer than
 * free_styles_in_training of their styles still training); past it only a priority upload goes,
 * and a priority upload always spends a credit. An app older than min_app_version may not post.
 * Training is a plain stand-in: each list request that shows the owner's styles moves a style in
 * training on by training_step percent (priority_training_step with priority); at 100 the style's
 * model is made from its picture (the model zip the engine stand-in reads; a picture smaller than
 * min_style_side fails). Cancelled styles stop and leave the lists. Credits are topped up only
 * with a purchase token the billing stand-in issued for a paid purchase (see isPaidToken), each
 * token once.
 */
package io.zentevan.stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class Styles implements LocalServer.Handler {

    private static final String[] SIZES = {"Small", "Medium", "Large"};
    private static final String[] WEIGHTS = {"Soft", "Medium", "Strong"};
    /** The trained version a finished style's model has (its trained_versions). */
    private static final int TRAINED_VERSION = 1;

    static final class Style {
        int id;
        int userId;
        String title = "";
        String description = "";
        String tags = "";
        int size = 1;
        int weight = 1;
        boolean priority;
        int progress;
        boolean shared;
        boolean failed;
        boolean canceled;
        String tag = "";
        byte[] picture;
        String colour;
        /** Colour weights of the trained model, null until trained. */
        Color model;
        long createdAt;
    }

    private final LocalServer server;
    private final Map<Integer, Style> styles = new LinkedHashMap<>();
    private final Set<String> usedTokens = new HashSet<>();
    private int nextId = 5000;

    Styles(LocalServer server) {
        this.server = server;
        for (JsonElement e : LocalServer.loadJson("community.json").getAsJsonArray("styles")) {
            JsonObject o = e.getAsJsonObject();
            Style s = new Style();
            s.id = LocalServer.num(o, "effid", 0);
            s.userId = LocalServer.num(o, "user_id", 0);
            s.title = LocalServer.str(o, "title", "");
            s.description = LocalServer.str(o, "description", "");
            s.tags = LocalServer.str(o, "tags", "");
            s.size = LocalServer.num(o, "size", 1);
            s.weight = LocalServer.num(o, "weight", 1);
            s.progress = LocalServer.num(o, "progress", 0);
            s.shared = LocalServer.flag(o, "shared");
            s.tag = LocalServer.str(o, "tag", "");
            s.colour = LocalServer.str(o, "colour", null);
            s.createdAt = LocalServer.seedTime(o);
            s.picture = Images.solid(400, 400, Images.colour(s.colour, s.title), "jpg");
            if (s.progress >= 100) {
                finishTraining(s);
            }
            styles.put(s.id, s);
            nextId = Math.max(nextId, s.id + 1);
        }
    }

    @Override
    public synchronized Reply handle(Request r) {
        if (r.is("GET", "api", "v1", "users", "*", "can_post")) {
            return canPost(r);
        }
        if (r.is("GET", "api", "v1", "users", "*", "painnts")) {
            return userStyles(r, Request.toInt(r.seg(3), 0));
        }
        if (r.is("GET", "api", "v1", "painnts")) {
            List<Style> feed = new ArrayList<>();
            for (Style s : newestFirst()) {
                if (s.shared && s.model != null && !s.canceled) {
                    feed.add(s);
                }
            }
            return list(feed, r);
        }
        if (r.is("POST", "api", "v1", "painnts")) {
            return newStyle(r);
        }
        if (r.is("POST", "api", "v1", "painnts", "update")) {
            return update(r);
        }
        if (r.is("POST", "api", "v1", "credits", "top_up")) {
            return topUp(r);
        }
        if (r.is("POST", "api", "v1", "comments", "*", "flag_style")) {
            Style s = styles.get(Request.toInt(r.seg(3), 0));
            if (s == null) {
                return Reply.notFound("style " + r.seg(3));
            }
            server.devices.report("style", s.id);
            return Reply.ok();
        }
        return null;
    }

    private List<Style> newestFirst() {
        List<Style> list = new ArrayList<>(styles.values());
        list.sort(Comparator.comparingLong((Style s) -> -s.createdAt).thenComparingInt(s -> -s.id));
        return list;
    }

    /**
     * A user's styles: to the user (signed in, or as the list of category 102 asks without a
     * token) every style still there; sharedOnly=true only the shared, trained ones. Listing moves
     * the training of the listed styles on.
     */
    private Reply userStyles(Request r, int userId) {
        boolean sharedOnly = "true".equals(r.param("sharedOnly"));
        List<Style> list = new ArrayList<>();
        for (Style s : newestFirst()) {
            if (s.userId != userId || s.canceled) {
                continue;
            }
            if (!sharedOnly || (s.shared && s.model != null)) {
                list.add(s);
            }
        }
        for (Style s : list) {
            train(s);
        }
        return list(list, r);
    }

    private Reply list(List<Style> list, Request r) {
        JsonArray data = new JsonArray();
        for (Style s : LocalServer.page(list, r.page(), server.pageSize())) {
            data.add(styleJson(s, r.base));
        }
        return Reply.data(data);
    }

    /** A shared, trained style as the effect lookup (/json/effect/<id>) gives it, else null. */
    synchronized JsonObject publicStyleJson(int id, Request r) {
        Style s = styles.get(id);
        if (s == null || s.canceled || ((!s.shared || s.model == null) && s.userId != r.userId)) {
            return null;
        }
        return styleJson(s, r.base);
    }

    synchronized int sharedCount() {
        int n = 0;
        for (Style s : styles.values()) {
            n += s.shared && s.model != null && !s.canceled ? 1 : 0;
        }
        return n;
    }

    /** A style as SharedStyleEffect.fromJson2 reads it; ipvm and nnparams once trained. */
    private JsonObject styleJson(Style s, String base) {
        Community.User owner = server.community.user(s.userId);
        JsonObject o = new JsonObject();
        o.addProperty("effid", Integer.toString(s.id));
        o.addProperty("title", s.title);
        o.addProperty("description", s.description);
        o.addProperty("tags", s.tags);
        o.addProperty("size", SIZES[s.size]);
        o.addProperty("weight", WEIGHTS[s.weight]);
        o.addProperty("username", owner != null ? owner.username : "");
        o.addProperty("user_id", s.userId);
        o.addProperty("watermark", "");
        o.addProperty("progress", Math.min(100, s.progress));
        o.addProperty("shared", s.shared ? 1 : 0);
        o.addProperty("failed", s.failed ? 1 : 0);
        o.addProperty("canceled", s.canceled ? 1 : 0);
        o.addProperty("category", "user_painnt");
        o.addProperty("tag", s.tag);
        if (s.model != null) {
            JsonArray versions = new JsonArray();
            versions.add(TRAINED_VERSION);
            o.add("ipvm", Catalogue.ipvm(base, s.id));
            o.add("nnparams", Catalogue.nnParams(1 + s.weight, versions, false));
        }
        return o;
    }

    ///////////////////////////// Posting /////////////////////////////

    private int inTraining(int userId) {
        int n = 0;
        for (Style s : styles.values()) {
            n += s.userId == userId && !s.priority && !s.canceled && !s.failed && s.model == null ? 1 : 0;
        }
        return n;
    }

    private boolean freeUploadLeft(int userId) {
        return inTraining(userId) < server.setting("free_styles_in_training", 1);
    }

    private boolean badVersion(Request r) {
        return r.intParam("version", 0) < server.setting("min_app_version", 1);
    }

    private Reply canPost(Request r) {
        int userId = Request.toInt(r.seg(3), 0);
        Community.User user = server.community.user(userId);
        if (user == null) {
            return Reply.notFound("user " + r.seg(3));
        }
        JsonObject o = new JsonObject();
        o.addProperty("can_post", freeUploadLeft(userId) ? 1 : 0);
        o.addProperty("bad_version", badVersion(r) ? 1 : 0);
        return Reply.json(o);
    }

    private Reply newStyle(Request r) {
        if (r.userId == 0) {
            return Reply.unauthorized();
        }
        Community.User user = server.community.user(r.userId);
        if (r.param("user_id") != null && Request.toInt(r.param("user_id"), 0) != r.userId) {
            return Reply.forbidden("user_id is not the signed-in user");
        }
        if (badVersion(r)) {
            return Reply.error(426, "bad_version", "This version of the app can't post styles");
        }
        String title = r.param("title", "").trim();
        if (title.isEmpty()) {
            return Reply.badRequest("title missing");
        }
        Request.Upload file = r.files.get("file");
        if (file == null || Images.decode(file.bytes) == null) {
            return Reply.badRequest("file is not a picture");
        }
        boolean priority = "true".equals(r.param("priority"));
        if (!priority && !freeUploadLeft(r.userId)) {
            return Reply.error(402, "upload_limit", "Upload limit reached");
        }
        if (priority) {
            if (user.credits <= 0) {
                return Reply.error(402, "no_credits", "No credits left for a priority style");
            }
            user.credits--;
        }
        Style s = new Style();
        s.id = nextId++;
        s.userId = r.userId;
        s.title = title;
        s.description = r.param("description", "");
        s.tags = r.param("tags", "");
        s.size = clamp(r.intParam("style_size_option", 1));
        s.weight = clamp(r.intParam("style_weight_option", 1));
        s.priority = priority;
        s.picture = file.bytes;
        s.createdAt = System.currentTimeMillis();
        styles.put(s.id, s);
        return Reply.ok("painnt", styleJson(s, r.base));
    }

    private static int clamp(int option) {
        return Math.max(0, Math.min(2, option));
    }

    /** The owner's changes: cancel=1, retry (failed=0, progress=0), shared, title, description, tags. */
    private Reply update(Request r) {
        if (r.userId == 0) {
            return Reply.unauthorized();
        }
        Style s = styles.get(r.intParam("id", 0));
        if (s == null || s.canceled) {
            return Reply.notFound("style " + r.param("id"));
        }
        if (s.userId != r.userId) {
            return Reply.forbidden("Only the owner may change a style");
        }
        if (r.param("title") != null && r.param("title").trim().isEmpty()) {
            return Reply.badRequest("A style's title can't be blank");
        }
        if ("1".equals(r.param("cancel"))) {
            s.canceled = true;
            s.shared = false;
        }
        if ("0".equals(r.param("failed")) && "0".equals(r.param("progress"))) {
            s.failed = false;
            s.progress = 0;
            s.model = null;
        }
        if (r.param("shared") != null) {
            if (s.model == null && "1".equals(r.param("shared"))) {
                return Reply.badRequest("A style is shared once it is trained");
            }
            s.shared = "1".equals(r.param("shared"));
        }
        if (r.param("title") != null) {
            s.title = r.param("title").trim();
        }
        if (r.param("description") != null) {
            s.description = r.param("description");
        }
        if (r.param("tags") != null) {
            s.tags = r.param("tags");
        }
        return Reply.ok("painnt", styleJson(s, r.base));
    }

    ///////////////////////////// Training /////////////////////////////

    private void train(Style s) {
        if (s.canceled || s.failed || s.model != null) {
            return;
        }
        s.progress = Math.min(100, s.progress + (s.priority ? server.setting("priority_training_step", 50)
                : server.setting("training_step", 25)));
        if (s.progress >= 100) {
            finishTraining(s);
        }
    }

    /** Makes the model from the picture, or fails the style when the picture is too small. */
    private void finishTraining(Style s) {
        BufferedImage image = Images.decode(s.picture);
        int min = server.setting("min_style_side", 64);
        if (image == null || Math.min(image.getWidth(), image.getHeight()) < min) {
            s.failed = true;
            s.progress = 0;
            return;
        }
        s.progress = 100;
        s.model = Images.meanColour(s.picture);
    }

    /** The model of a trained style: version 0 (the .t7 file) or its trained version. */
    synchronized byte[] model(int id, int version) {
        Style s = styles.get(id);
        if (s == null || s.model == null || s.canceled || (version != 0 && version != TRAINED_VERSION)) {
            return null;
        }
        return Images.model(id, version, s.model, s.size, s.weight);
    }

    /** The style's picture fitted to side, as JPEG; null for an unknown style. */
    synchronized byte[] picture(int id, int side) {
        Style s = styles.get(id);
        return s == null ? null : Images.scaled(s.picture, side, false, "jpg");
    }

    /** A square preview of the style's picture. */
    synchronized byte[] preview(int id, int side) {
        Style s = styles.get(id);
        return s == null ? null : Images.scaled(s.picture, side, true, "jpg");
    }

    ///////////////////////////// Credits /////////////////////////////

    /**
     * Adds the credits of a pack to the signed-in user, only for a token the billing stand-in
     * issued for a paid purchase of that pack, and only once per token.
     */
    private Reply topUp(Request r) {
        if (r.userId == 0) {
            return Reply.unauthorized();
        }
        String sku = r.param("user[sku]", "");
        String token = r.param("user[token]", "");
        String pkg = r.param("user[package]", LocalServer.str(server.settings, "app_package", "io.zentevan.painnt"));
        JsonObject packs = server.settings.getAsJsonObject("credit_packs");
        if (!packs.has(sku)) {
            return Reply.badRequest("Unknown product " + sku);
        }
        if (!isPaidToken(pkg, sku, token)) {
            return Reply.error(402, "payment_required", "The purchase token is not a paid purchase of " + sku);
        }
        if (!usedTokens.add(token)) {
            return Reply.error(409, "used", "The purchase was already credited");
        }
        Community.User user = server.community.user(r.userId);
        user.credits += packs.get(sku).getAsInt();
        JsonObject o = new JsonObject();
        o.addProperty("success", true);
        o.addProperty("credits", user.credits);
        return Reply.json(o);
    }

    /** "standin-paid." + nonce + "." + the first 16 hex digits of SHA-256 of package, sku and nonce. */
    static boolean isPaidToken(String pkg, String sku, String token) {
        String prefix = "standin-paid.";
        if (token == null || !token.startsWith(prefix)) {
            return false;
        }
        String[] parts = token.substring(prefix.length()).split("\\.");
        if (parts.length != 2 || !parts[0].matches("[0-9a-f]{16}")) {
            return false;
        }
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(("standin-paid|" + pkg + "|" + sku + "|" + parts[0])
                    .getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : hash) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return parts[1].equals(hex.substring(0, 16));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
