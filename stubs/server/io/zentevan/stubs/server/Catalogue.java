/*
 * Part of the stand-in for the app's backend (see LocalServer): the JSON host and the CDN. Effect
 * lists (/json/painnt/<page> with ?cat=N, ?new=all, ?freetoday=true, ?feature=true), search
 * (/json/search/<app>/<q>?page=N, effects or frames), one effect (/json/effect/<id> and the
 * offline query forms), related effects, counts, other apps, news, tutorials, frames, the country;
 * and the files: previews, frame pieces, effect resources (style picture, NN3 model as .t7 and as
 * the versioned model zip), ml.lua. Each effect carries the OfflineEffect JSON ("ipvm") and the
 * NN parameters ("nnparams") with resource URLs on this server.
 */
package io.zentevan.stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.awt.Color;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Catalogue implements LocalServer.Handler {

    private static final Pattern PREVIEW = Pattern.compile("(?:(sm|md|lg)_)?(\\d+)(_locked)?(?:_f(\\d+))?\\.(jpg|png)");
    private static final Pattern FRAME_PIECE = Pattern.compile("(\\d+)_(tl|tm|tr|ml|mr|bl|bm|br)\\.png");
    private static final Pattern MODEL_T7 = Pattern.compile("(\\d+)_nn3\\.t7");
    private static final Pattern MODEL_ZIP = Pattern.compile("(\\d+)_nn3_ml(\\d*)\\.zip");
    /** The app key of the catalogue (Main.appName). */
    static final String APP = "painnt";

    private final LocalServer server;
    private final List<JsonObject> effects = new ArrayList<>();
    private final List<JsonObject> frames = new ArrayList<>();
    private final List<JsonObject> news = new ArrayList<>();
    private final List<JsonObject> tutorials = new ArrayList<>();
    private final List<JsonObject> apps = new ArrayList<>();

    Catalogue(LocalServer server) {
        this.server = server;
        addAll(effects, LocalServer.loadJson("catalogue.json").getAsJsonArray("effects"));
        addAll(frames, LocalServer.loadJson("frames.json").getAsJsonArray("frames"));
        addAll(news, LocalServer.loadJson("news.json").getAsJsonArray("news"));
        addAll(tutorials, LocalServer.loadJson("tutorials.json").getAsJsonArray("tutorials"));
        addAll(apps, LocalServer.loadJson("other_apps.json").getAsJsonArray("apps"));
    }

    private static void addAll(List<JsonObject> into, JsonArray array) {
        for (JsonElement e : array) {
            into.add(e.getAsJsonObject());
        }
    }

    @Override
    public Reply handle(Request r) {
        if (!r.method.equals("GET") && !r.method.equals("HEAD")) {
            return null;
        }
        String lang = r.param("lang", "en");
        switch (r.seg(0)) {
            case "json":
                return json(r, lang);
            case "cdn":
                return cdn(r);
            case "main":
                return r.is("GET", "main", "get_country") ? country(r) : null;
            case "tutorials":
                for (JsonObject t : tutorials) {
                    if (r.segments.size() == 2 && r.seg(1).equals(LocalServer.str(t, "id", ""))) {
                        return LocalServer.webPage(LocalServer.text(t.get("title"), lang),
                                "<p>" + LocalServer.escape(LocalServer.text(t.get("message"), lang)) + "</p>");
                    }
                }
                return null;
            case "news":
                for (JsonObject n : news) {
                    if (r.segments.size() == 2 && r.seg(1).equals(LocalServer.str(n, "id", ""))) {
                        return LocalServer.webPage(LocalServer.text(n.get("title"), lang),
                                "<p>" + LocalServer.escape(LocalServer.text(n.get("message"), lang)) + "</p>");
                    }
                }
                return null;
            default:
                return null;
        }
    }

    ///////////////////////////// JSON host /////////////////////////////

    private Reply json(Request r, String lang) {
        int size = server.pageSize();
        if (r.is("GET", "json", APP, "*")) {
            return Reply.data(effectArray(LocalServer.page(list(r), pageOf(r.seg(2)), size), r.base, lang));
        }
        if (r.is("GET", "json", "search", "*", "*")) {
            return search(r, lang, size);
        }
        if (r.is("GET", "json", "effect", "*") || r.is("GET", "json", "offline_effect", "*")
                || r.is("GET", "json", "offline_effect_alt", "*")) {
            int id = Request.toInt(r.seg(2), 0);
            JsonArray data = new JsonArray();
            JsonObject effect = effect(id);
            if (effect != null) {
                data.add(effectJson(effect, r.base, lang));
            } else {
                JsonObject style = server.styles.publicStyleJson(id, r);
                if (style != null) {
                    data.add(style);
                }
            }
            return Reply.data(data);
        }
        if (r.is("GET", "json", "related", "*", "*")) {
            return Reply.data(effectArray(LocalServer.page(related(Request.toInt(r.seg(3), 0)), r.page(), size), r.base, lang));
        }
        if (r.is("GET", "json", "counts", "*")) {
            return counts(r.seg(2));
        }
        if (r.is("GET", "json", "other_apps")) {
            return otherApps(r, lang);
        }
        if (r.is("GET", "json", "news", "*")) {
            return newsList(r, lang, size);
        }
        if (r.is("GET", "json", "tutorials", "*")) {
            return tutorialList(r, lang, size);
        }
        if (r.is("GET", "json", APP + "_frames", "*")) {
            return Reply.data(frameArray(LocalServer.page(frames, pageOf(r.seg(2)), size), lang));
        }
        return null;
    }

    private static int pageOf(String segment) {
        return Math.max(1, Request.toInt(segment, 1));
    }

    /** The effects a list request asks for, in the list's order. */
    private List<JsonObject> list(Request r) {
        List<JsonObject> list = new ArrayList<>();
        int cat = r.intParam("cat", 0);
        for (JsonObject e : effects) {
            if ("true".equals(r.param("feature")) && !LocalServer.flag(e, "featured")) {
                continue;
            }
            if ("true".equals(r.param("freetoday")) && !LocalServer.flag(e, "free_today")) {
                continue;
            }
            if (cat != 0 && LocalServer.num(e, "category", 0) != cat) {
                continue;
            }
            list.add(e);
        }
        if (r.param("new") != null) {
            list.sort(Comparator.comparingInt(e -> LocalServer.num(e, "added_days_ago", 0)));
        }
        return list;
    }

    JsonObject effect(int id) {
        for (JsonObject e : effects) {
            if (LocalServer.num(e, "effid", 0) == id) {
                return e;
            }
        }
        return null;
    }

    private JsonArray effectArray(List<JsonObject> list, String base, String lang) {
        JsonArray array = new JsonArray();
        for (JsonObject e : list) {
            array.add(effectJson(e, base, lang));
        }
        return array;
    }

    /**
     * An effect as PaintingEffect.fromJson reads it. "tag" holds "free" for free effects and
     * "free_today" for today's free ones (the app unlocks a tag containing "free"), else "".
     */
    JsonObject effectJson(JsonObject e, String base, String lang) {
        int id = LocalServer.num(e, "effid", 0);
        JsonObject o = new JsonObject();
        o.addProperty("effid", Integer.toString(id));
        o.addProperty("title", LocalServer.text(e.get("title"), lang));
        o.addProperty("description", LocalServer.text(e.get("description"), lang));
        o.addProperty("tags", String.join(", ", tags(e)));
        o.addProperty("category", Integer.toString(LocalServer.num(e, "category", 0)));
        o.addProperty("app", APP);
        o.addProperty("tag", LocalServer.flag(e, "free") ? "free" : LocalServer.flag(e, "free_today") ? "free_today" : "");
        o.add("ipvm", ipvm(base, id));
        o.add("nnparams", nnParams(LocalServer.num(e, "iterations", 1), trainedVersions(e),
                LocalServer.num(e, "category", 0) == server.setting("faces_category", 8)));
        return o;
    }

    private static List<String> tags(JsonObject e) {
        List<String> tags = new ArrayList<>();
        if (e.has("tags")) {
            for (JsonElement t : e.getAsJsonArray("tags")) {
                tags.add(t.getAsString());
            }
        }
        return tags;
    }

    private static JsonArray trainedVersions(JsonObject e) {
        return e.has("trained_versions") ? e.getAsJsonArray("trained_versions") : new JsonArray();
    }

    /**
     * The OfflineEffect JSON of effect id: the style picture as its base resource, the NN3 model
     * (a key ending in model_nn3, named *_nn3.t7: the app asks for *_nn3_ml<v>.zip of the trained
     * version it picks) in each sized map, the user photo as its source.
     */
    static JsonObject ipvm(String base, int id) {
        JsonObject o = new JsonObject();
        o.addProperty("cv_ver", "2");
        o.addProperty("lua_ver", "1");
        o.addProperty("train_version", 0);
        JsonArray resolutions = new JsonArray();
        for (String size : new String[]{"ssd", "sd", "md", "hd"}) {
            resolutions.add(size);
        }
        o.add("output_resolutions", resolutions);
        JsonObject resources = new JsonObject();
        resources.addProperty("style_image", base + "/cdn/effects/" + id + "/style.jpg");
        o.add("resources", resources);
        for (String size : new String[]{"ssd", "sd", "md", "hd"}) {
            JsonObject sized = new JsonObject();
            sized.addProperty("style_model_nn3", base + "/cdn/models/" + id + "_nn3.t7");
            o.add("resources_" + size, sized);
        }
        JsonObject estimation = new JsonObject();
        estimation.addProperty("space", "150");
        estimation.addProperty("time", "20");
        o.add("O_estimation", estimation);
        JsonObject photo = new JsonObject();
        photo.addProperty("Src", "");
        photo.addProperty("Mask", "");
        photo.addProperty("HasMask", "false");
        JsonObject sources = new JsonObject();
        sources.add("userPhoto", photo);
        o.add("sources", sources);
        o.addProperty("destinations", "result");
        o.addProperty("script_lua", "f = assert(loadfile('ml.lua')) f() ml.painnt_style(userPhoto, style_model_nn3)");
        o.addProperty("script_lua_pre", "");
        o.addProperty("script_lua_post", "");
        JsonObject group = new JsonObject();
        group.addProperty("header", "Style");
        group.addProperty("footer", "");
        JsonArray groupParams = new JsonArray();
        groupParams.add(0);
        group.add("params", groupParams);
        JsonArray groups = new JsonArray();
        groups.add(group);
        o.add("groups", groups);
        JsonObject param = new JsonObject();
        param.addProperty("paramId", "0");
        param.addProperty("name", "Strength");
        param.addProperty("type", "integer");
        param.addProperty("description", "How strongly the style is applied");
        JsonObject values = new JsonObject();
        values.addProperty("strength", "100");
        param.add("values", values);
        param.addProperty("display", "slider");
        param.addProperty("gesture", "none");
        JsonObject range = new JsonObject();
        range.addProperty("predef", "100");
        range.addProperty("min", "0");
        range.addProperty("max", "100");
        range.addProperty("increment", "10");
        range.addProperty("default", "100");
        param.add("range", range);
        JsonArray params = new JsonArray();
        params.add(param);
        o.add("params", params);
        return o;
    }

    /** The NNParams JSON: NN3 on (its model is the resource style_model_nn3), NN1 and NN2 off. */
    static JsonObject nnParams(int iterations, JsonArray trainedVersions, boolean faces) {
        JsonObject nn1 = new JsonObject();
        nn1.addProperty("enabled", "false");
        nn1.addProperty("resources", "style_image");
        JsonObject nn2 = new JsonObject();
        nn2.addProperty("enabled", "false");
        nn2.addProperty("resources", "");
        JsonObject nn3 = new JsonObject();
        nn3.addProperty("enabled", "true");
        nn3.addProperty("resources", "style_model_nn3");
        nn3.addProperty("num_iterations", iterations);
        nn3.addProperty("detect_faces", faces ? "1" : "0");
        nn3.add("trained_versions", trainedVersions.deepCopy());
        JsonObject o = new JsonObject();
        o.add("nn1", nn1);
        o.add("nn2", nn2);
        o.add("nn3", nn3);
        o.addProperty("overlap", 50);
        return o;
    }

    /**
     * Search of app "painnt" (effects) or "frames": the items whose title (in lang or English),
     * tags or description hold every word of the query.
     */
    private Reply search(Request r, String lang, int size) {
        String app = r.seg(2);
        String[] words = r.words(3).toLowerCase(Locale.ROOT).trim().split("\\s+");
        List<JsonObject> found = new ArrayList<>();
        List<JsonObject> source = app.equals("frames") ? frames : app.equals(APP) ? effects : new ArrayList<>();
        for (JsonObject item : source) {
            String text = (LocalServer.text(item.get("title"), lang) + " " + LocalServer.text(item.get("title"), "en") + " "
                    + String.join(" ", tags(item)) + " " + LocalServer.text(item.get("description"), lang)).toLowerCase(Locale.ROOT);
            boolean all = true;
            for (String word : words) {
                all &= text.contains(word);
            }
            if (all) {
                found.add(item);
            }
        }
        List<JsonObject> page = LocalServer.page(found, r.page(), size);
        return Reply.data(app.equals("frames") ? frameArray(page, lang) : effectArray(page, r.base, lang));
    }

    /** Effects of the same category first, then those sharing a tag, without the effect itself. */
    private List<JsonObject> related(int id) {
        JsonObject effect = effect(id);
        List<JsonObject> list = new ArrayList<>();
        if (effect == null) {
            return list;
        }
        int cat = LocalServer.num(effect, "category", 0);
        List<String> tags = tags(effect);
        for (JsonObject e : effects) {
            if (e != effect && LocalServer.num(e, "category", 0) == cat) {
                list.add(e);
            }
        }
        for (JsonObject e : effects) {
            if (e != effect && !list.contains(e)) {
                for (String t : tags(e)) {
                    if (tags.contains(t)) {
                        list.add(e);
                        break;
                    }
                }
            }
        }
        return list;
    }

    /**
     * Counts by the drawer's count ids: "all" (every effect), "freetoday", "1".."8" (categories),
     * "user_painnt" (shared styles). The user's own styles ("ustyles") are counted by the app.
     */
    private Reply counts(String app) {
        JsonArray data = new JsonArray();
        if (app.equalsIgnoreCase(APP)) {
            int freeToday = 0;
            int[] byCategory = new int[9];
            for (JsonObject e : effects) {
                freeToday += LocalServer.flag(e, "free_today") ? 1 : 0;
                int cat = LocalServer.num(e, "category", 0);
                if (cat >= 1 && cat <= 8) {
                    byCategory[cat]++;
                }
            }
            addCount(data, "all", effects.size());
            addCount(data, "freetoday", freeToday);
            for (int cat = 1; cat <= 8; cat++) {
                addCount(data, Integer.toString(cat), byCategory[cat]);
            }
            addCount(data, "user_painnt", server.styles.sharedCount());
        }
        return Reply.data(data);
    }

    private static void addCount(JsonArray data, String id, int count) {
        JsonObject o = new JsonObject();
        o.addProperty("id", id);
        o.addProperty("count", Integer.toString(count));
        data.add(o);
    }

    /** The other apps, without the one asking (?app=<key>); tablets get larger icons. */
    private Reply otherApps(Request r, String lang) {
        String current = r.param("app", "");
        String platform = r.param("platform", "android");
        int iconSize = "tablet".equals(r.param("device")) ? 256 : 128;
        JsonArray data = new JsonArray();
        for (JsonObject a : apps) {
            String name = LocalServer.str(a, "app", "");
            if (name.equalsIgnoreCase(current)) {
                continue;
            }
            JsonObject o = new JsonObject();
            o.addProperty("app", name);
            o.addProperty("image_url", r.base + "/cdn/images/other_apps/" + name.toLowerCase(Locale.ROOT) + ".png?size=" + iconSize);
            o.addProperty("follow_url", "market://details?id=" + LocalServer.str(a, "package", ""));
            o.addProperty("stats_url", r.base + "/stats?from_app=" + current + "&from_platform=" + platform
                    + "&to_app=" + name.toLowerCase(Locale.ROOT) + "&to_platform=" + platform);
            o.addProperty("description", LocalServer.text(a.get("description"), lang));
            data.add(o);
        }
        return Reply.data(data);
    }

    /** News, newest first, dated "dd/MM/yy" as NewsManager reads them. */
    private Reply newsList(Request r, String lang, int size) {
        List<JsonObject> sorted = new ArrayList<>(news);
        sorted.sort(Comparator.comparingInt(n -> LocalServer.num(n, "days_ago", 0)));
        JsonArray data = new JsonArray();
        SimpleDateFormat format = new SimpleDateFormat("dd/MM/yy", Locale.US);
        for (JsonObject n : LocalServer.page(sorted, pageOf(r.seg(2)), size)) {
            String id = LocalServer.str(n, "id", "0");
            String type = LocalServer.str(n, "type_message", "info");
            JsonObject o = new JsonObject();
            o.addProperty("id", id);
            o.addProperty("created_at", format.format(new Date(LocalServer.seedTime(n))));
            o.addProperty("type_message", type);
            o.addProperty("title", LocalServer.text(n.get("title"), lang));
            o.addProperty("message", LocalServer.text(n.get("message"), lang));
            o.addProperty("follow_url", type.equals("update") ? "market://details?id=io.zentevan." + APP : r.base + "/news/" + id);
            o.addProperty("target", LocalServer.str(n, "target", "all"));
            o.addProperty("other", LocalServer.str(n, "other", ""));
            data.add(o);
        }
        return Reply.data(data);
    }

    /** Tutorials of the asking app (?app=<key>; an entry without "apps" is for every app). */
    private Reply tutorialList(Request r, String lang, int size) {
        String app = r.param("app", APP);
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject t : tutorials) {
            boolean forApp = !t.has("apps");
            if (t.has("apps")) {
                for (JsonElement a : t.getAsJsonArray("apps")) {
                    forApp |= a.getAsString().equalsIgnoreCase(app);
                }
            }
            if (forApp) {
                list.add(t);
            }
        }
        JsonArray data = new JsonArray();
        for (JsonObject t : LocalServer.page(list, pageOf(r.seg(2)), size)) {
            String id = LocalServer.str(t, "id", "0");
            JsonObject o = new JsonObject();
            o.addProperty("id", id);
            o.addProperty("title", LocalServer.text(t.get("title"), lang));
            o.addProperty("message", LocalServer.text(t.get("message"), lang));
            o.addProperty("follow_url", r.base + "/tutorials/" + id);
            o.addProperty("created_at", LocalServer.iso(LocalServer.seedTime(t)));
            o.addProperty("background_url", r.base + "/cdn/images/tutorials/" + id + ".jpg");
            data.add(o);
        }
        return Reply.data(data);
    }

    private static JsonArray frameArray(List<JsonObject> list, String lang) {
        JsonArray data = new JsonArray();
        for (JsonObject f : list) {
            JsonObject o = new JsonObject();
            o.addProperty("title", LocalServer.text(f.get("title"), lang));
            o.addProperty("effid", LocalServer.str(f, "id", ""));
            o.addProperty("app", "frames");
            data.add(o);
        }
        return data;
    }

    private JsonObject frame(String id) {
        for (JsonObject f : frames) {
            if (LocalServer.str(f, "id", "").equals(id)) {
                return f;
            }
        }
        return null;
    }

    /**
     * The country: the region of the request's Accept-Language when it names one, else the
     * server's setting.
     */
    private Reply country(Request r) {
        String country = LocalServer.str(server.settings, "country", "us");
        String accept = r.header("Accept-Language");
        if (accept != null) {
            Matcher m = Pattern.compile("^[a-zA-Z]{2}[-_]([a-zA-Z]{2})\\b").matcher(accept.trim());
            if (m.find()) {
                country = m.group(1).toLowerCase(Locale.ROOT);
            }
        }
        JsonObject o = new JsonObject();
        o.addProperty("country", country);
        JsonArray data = new JsonArray();
        data.add(o);
        return Reply.data(data);
    }

    ///////////////////////////// CDN /////////////////////////////

    private Reply cdn(Request r) {
        if (r.is("GET", "cdn", "images", "*", "*")) {
            return image(r, r.seg(2), r.seg(3));
        }
        if (r.is("GET", "cdn", "assets", "*")) {
            Matcher m = FRAME_PIECE.matcher(r.seg(2));
            JsonObject frame = m.matches() ? frame(m.group(1)) : null;
            if (frame == null) {
                return Reply.notFound("frame piece " + r.seg(2));
            }
            return Reply.bytes("image/png", Images.framePiece(m.group(2), Images.colour(LocalServer.str(frame, "colour", null), m.group(1)), 64));
        }
        if (r.is("GET", "cdn", "effects", "*", "style.jpg")) {
            int id = Request.toInt(r.seg(2), 0);
            JsonObject effect = effect(id);
            byte[] picture = effect != null ? Images.solid(256, 256, effectColour(effect), "jpg") : server.styles.picture(id, 512);
            return picture != null ? Reply.bytes("image/jpeg", picture) : Reply.notFound("effect " + id);
        }
        if (r.is("GET", "cdn", "models", "*")) {
            return model(r.seg(2));
        }
        if (r.is("GET", "cdn", "lua", "*") && r.seg(2).matches("ml(_debug)?\\.lua")) {
            return Reply.bytes("text/plain; charset=utf-8", LocalServer.loadBytes("lua/ml.lua"));
        }
        return null;
    }

    private static Color effectColour(JsonObject effect) {
        return Images.colour(LocalServer.str(effect, "colour", null), LocalServer.str(effect, "effid", ""));
    }

    /**
     * A picture of the CDN: effect previews ([sm_|md_|lg_]<id>[_locked][_f<n>].jpg, optionally
     * ?size=N), shared style previews (made from the style's picture), frame previews, app icons
     * and tutorial backgrounds.
     */
    private Reply image(Request r, String folder, String name) {
        int requested = Math.min(1024, r.intParam("size", 0));
        String format = name.endsWith(".png") ? "png" : "jpg";
        String type = format.equals("png") ? "image/png" : "image/jpeg";
        Matcher m = PREVIEW.matcher(name);
        if (folder.equals(APP + "_previews") && m.matches()) {
            JsonObject effect = effect(Integer.parseInt(m.group(2)));
            if (effect == null) {
                return Reply.notFound("preview " + name);
            }
            Color c = effectColour(effect);
            if (m.group(4) != null) {
                // The featured pictures of one effect differ a little from each other.
                float[] hsb = Color.RGBtoHSB(c.getRed(), c.getGreen(), c.getBlue(), null);
                c = Color.getHSBColor((hsb[0] + Integer.parseInt(m.group(4)) * 0.02f) % 1f, hsb[1], hsb[2]);
            }
            if (m.group(3) != null) {
                c = Images.darker(c);
            }
            int side = requested > 0 ? requested : previewSide(m.group(1));
            return Reply.bytes(type, Images.solid(side, m.group(4) != null ? side / 2 : side, c, format));
        }
        if (folder.equals("shared_styles_previews") && m.matches()) {
            int side = requested > 0 ? requested : previewSide(m.group(1));
            byte[] picture = server.styles.preview(Integer.parseInt(m.group(2)), side);
            return picture != null ? Reply.bytes("image/jpeg", picture) : Reply.notFound("preview " + name);
        }
        String id = name.replaceAll("\\.(jpg|png)$", "");
        int side = requested > 0 ? requested : 256;
        if (folder.equals(APP + "_frame_previews") && frame(id) != null) {
            return Reply.bytes(type, Images.solid(side, side, Images.colour(LocalServer.str(frame(id), "colour", null), id), format));
        }
        if (folder.equals("other_apps")) {
            for (JsonObject a : apps) {
                if (LocalServer.str(a, "app", "").equalsIgnoreCase(id)) {
                    return Reply.bytes(type, Images.solid(side, side, Images.colour(LocalServer.str(a, "colour", null), id), format));
                }
            }
        }
        if (folder.equals("tutorials")) {
            for (JsonObject t : tutorials) {
                if (LocalServer.str(t, "id", "").equals(id)) {
                    return Reply.bytes(type, Images.solid(side * 2, side, Images.colour(LocalServer.str(t, "colour", null), id), format));
                }
            }
        }
        return Reply.notFound("image " + folder + "/" + name);
    }

    private static int previewSide(String size) {
        return size == null || size.equals("sm") ? 160 : size.equals("md") ? 320 : 640;
    }

    /**
     * An NN3 model: <id>_nn3.t7 (the model file itself) or <id>_nn3_ml<v>.zip (the model of
     * trained version v zipped, v one of the effect's trained_versions; no number for the first).
     */
    private Reply model(String name) {
        Matcher t7 = MODEL_T7.matcher(name);
        Matcher zip = MODEL_ZIP.matcher(name);
        int id;
        int version;
        if (t7.matches()) {
            id = Integer.parseInt(t7.group(1));
            version = 0;
        } else if (zip.matches()) {
            id = Integer.parseInt(zip.group(1));
            version = zip.group(2).isEmpty() ? 0 : Integer.parseInt(zip.group(2));
        } else {
            return Reply.notFound("model " + name);
        }
        byte[] model = null;
        JsonObject effect = effect(id);
        if (effect != null) {
            boolean trained = version == 0;
            for (JsonElement v : trainedVersions(effect)) {
                trained |= v.getAsInt() == version;
            }
            if (trained) {
                model = Images.model(id, version, effectColour(effect), 1, 1);
            }
        } else {
            model = server.styles.model(id, version);
        }
        if (model == null) {
            return Reply.notFound("model " + name);
        }
        if (t7.matches()) {
            return Reply.bytes("application/octet-stream", model);
        }
        return Reply.bytes("application/zip", Images.zip(id + "_nn3_ml" + (version > 0 ? version : "") + ".t7", model));
    }
}
