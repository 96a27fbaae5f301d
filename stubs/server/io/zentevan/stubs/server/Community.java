/*
 * Part of the stand-in for the app's backend (see LocalServer): the community API under /api/v1
 * as CommunityUtils builds its URLs and CommunityAuth parses its JSON. Sign-in is the server's own:
 * user name and password -> access code (/auth/access_code) -> token (/auth/token); a token is
 * checked on every call that carries one, and calls that need a user refuse without one (401).
 * Users, creations (stored from multipart uploads), comments (20 a page, oldest first; kept as
 * typed and given HTML-escaped), likes, follows, reports and the activities on a user's creations
 * start from data/community.json and live in memory while the server runs.
 */
package io.zentevan.stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class Community implements LocalServer.Handler {

    static final class User {
        int id;
        String username;
        String password;
        String name;
        String description = "";
        String status = "";
        int credits;
        String colour;
        boolean seedAvatar;
        byte[] avatar;
        int avatarVersion = 1;
    }

    static final class Creation {
        int id;
        int userId;
        int parentId;
        int effid;
        String title = "";
        String effectName = "";
        String app = Catalogue.APP;
        boolean allowRefilter = true;
        String format = "jpg";
        String colour;
        byte[] image;
        byte[] original;
        String imageUrl;
        String originalUrl;
        long createdAt;
        long updatedAt;
    }

    static final class Comment {
        int id;
        int creationId;
        int userId;
        String text;
        long createdAt;
        long updatedAt;
    }

    /** A like (user likes creation) or a follow (user follows target). */
    static final class Link {
        int id;
        int userId;
        int targetId;
        long time;
    }

    /** Latest likers and comments a creation carries. */
    private static final int LATEST = 5;

    private final LocalServer server;
    private final SecureRandom random = new SecureRandom();
    private final Map<Integer, User> users = new LinkedHashMap<>();
    private final Map<Integer, Creation> creations = new LinkedHashMap<>();
    private final Map<Integer, Comment> comments = new LinkedHashMap<>();
    private final List<Link> likes = new ArrayList<>();
    private final List<Link> follows = new ArrayList<>();
    private final Map<String, Integer> accessCodes = new HashMap<>();
    private final Map<String, Integer> tokens = new HashMap<>();
    private int nextId = 1000;

    Community(LocalServer server) {
        this.server = server;
        JsonObject data = LocalServer.loadJson("community.json");
        for (JsonElement e : data.getAsJsonArray("users")) {
            JsonObject o = e.getAsJsonObject();
            User u = new User();
            u.id = LocalServer.num(o, "id", 0);
            u.username = LocalServer.str(o, "username", "user" + u.id);
            u.password = LocalServer.str(o, "password", "");
            u.name = LocalServer.str(o, "name", u.username);
            u.description = LocalServer.str(o, "description", "");
            u.status = LocalServer.str(o, "status", "");
            u.credits = LocalServer.num(o, "credits", 0);
            u.colour = LocalServer.str(o, "colour", null);
            u.seedAvatar = LocalServer.flag(o, "has_avatar");
            users.put(u.id, u);
        }
        for (JsonElement e : data.getAsJsonArray("creations")) {
            JsonObject o = e.getAsJsonObject();
            Creation c = new Creation();
            c.id = LocalServer.num(o, "id", 0);
            c.userId = LocalServer.num(o, "user_id", 0);
            c.parentId = LocalServer.num(o, "parent_id", 0);
            c.effid = LocalServer.num(o, "effid", 0);
            c.title = LocalServer.str(o, "title", "");
            c.effectName = LocalServer.str(o, "effect_name", "");
            c.app = LocalServer.str(o, "app", Catalogue.APP);
            c.allowRefilter = !o.has("allow_refilter") || LocalServer.flag(o, "allow_refilter");
            c.colour = LocalServer.str(o, "colour", null);
            c.createdAt = LocalServer.seedTime(o);
            c.updatedAt = c.createdAt;
            creations.put(c.id, c);
        }
        for (JsonElement e : data.getAsJsonArray("comments")) {
            JsonObject o = e.getAsJsonObject();
            Comment c = new Comment();
            c.id = LocalServer.num(o, "id", 0);
            c.creationId = LocalServer.num(o, "creation_id", 0);
            c.userId = LocalServer.num(o, "user_id", 0);
            c.text = LocalServer.str(o, "text", "");
            c.createdAt = LocalServer.seedTime(o);
            c.updatedAt = c.createdAt;
            comments.put(c.id, c);
        }
        for (JsonElement e : data.getAsJsonArray("likes")) {
            JsonObject o = e.getAsJsonObject();
            likes.add(link(LocalServer.num(o, "user_id", 0), LocalServer.num(o, "creation_id", 0), LocalServer.seedTime(o)));
        }
        for (JsonElement e : data.getAsJsonArray("follows")) {
            JsonObject o = e.getAsJsonObject();
            follows.add(link(LocalServer.num(o, "follower_id", 0), LocalServer.num(o, "user_id", 0), LocalServer.seedTime(o)));
        }
        likes.sort(Comparator.comparingLong(l -> l.time));
        follows.sort(Comparator.comparingLong(l -> l.time));
    }

    private Link link(int userId, int targetId, long time) {
        Link l = new Link();
        l.id = nextId++;
        l.userId = userId;
        l.targetId = targetId;
        l.time = time;
        return l;
    }

    synchronized int userOfToken(String token) {
        Integer id = tokens.get(token);
        return id != null ? id : 0;
    }

    synchronized User user(int id) {
        return users.get(id);
    }

    @Override
    public synchronized Reply handle(Request r) {
        if (r.seg(0).equals("images")) {
            return images(r);
        }
        if (r.is("GET", "creations", "*")) {
            Creation c = creations.get(Request.toInt(r.seg(1), 0));
            return c == null ? null : LocalServer.webPage(c.title,
                    "<img src=\"" + imageUrl(c, "large", r.base) + "\" alt=\"\"><p>" + LocalServer.escape(userOf(c).name) + "</p>");
        }
        if (r.is("GET", "featured", "creations")) {
            List<Creation> list = new ArrayList<>(creations.values());
            list.sort(Comparator.comparingInt((Creation c) -> -countLikes(c.id)).thenComparingLong(c -> -c.createdAt));
            return creationList(list, r);
        }
        if (!r.seg(0).equals("api") || !r.seg(1).equals("v1")) {
            return null;
        }
        switch (r.seg(2)) {
            case "auth":
                return auth(r);
            case "me":
                return me(r);
            case "users":
                return users(r);
            case "creations":
                return creations(r);
            case "comments":
                return comments(r);
            case "activities":
                return r.is("GET", "api", "v1", "activities") ? activities(r) : null;
            default:
                return null;
        }
    }

    ///////////////////////////// Sign-in /////////////////////////////

    private Reply auth(Request r) {
        if (r.is("POST", "api", "v1", "auth", "access_code")) {
            String username = r.param("user[username]", "");
            String password = r.param("user[password]", "");
            for (User u : users.values()) {
                if (u.username.equalsIgnoreCase(username.trim()) && u.password.equals(password) && !password.isEmpty()) {
                    String code = secret(8);
                    accessCodes.put(code, u.id);
                    JsonObject o = new JsonObject();
                    o.addProperty("success", true);
                    o.addProperty("code", code);
                    return Reply.json(o);
                }
            }
            return Reply.error(401, "invalid_grant", "Wrong user name or password");
        }
        if (r.is("POST", "api", "v1", "auth", "token")) {
            Integer id = accessCodes.remove(r.param("code", ""));
            if (id == null) {
                return Reply.error(401, "invalid_grant", "Unknown or used access code");
            }
            String token = secret(16);
            tokens.put(token, id);
            JsonObject o = new JsonObject();
            o.addProperty("success", true);
            o.addProperty("token", token);
            o.add("user", userJson(users.get(id), id, r.base));
            return Reply.json(o);
        }
        return null;
    }

    private String secret(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(String.format("%02x", x));
        }
        return sb.toString();
    }

    ///////////////////////////// Users /////////////////////////////

    private Reply me(Request r) {
        if (r.userId == 0) {
            return Reply.unauthorized();
        }
        User me = users.get(r.userId);
        if (r.is("GET", "api", "v1", "me")) {
            return Reply.ok("user", userJson(me, r.userId, r.base));
        }
        if (r.is("POST", "api", "v1", "me", "update")) {
            if (r.param("user[name]") != null && r.param("user[name]").trim().isEmpty()) {
                return Reply.badRequest("The name can't be blank");
            }
            if (r.param("user[name]") != null) {
                me.name = r.param("user[name]").trim();
            }
            if (r.param("user[description]") != null) {
                me.description = r.param("user[description]");
            }
            Request.Upload image = r.files.get("user[image]");
            if (image != null) {
                if (Images.decode(image.bytes) == null) {
                    return Reply.badRequest("user[image] is not a picture");
                }
                me.avatar = image.bytes;
                me.avatarVersion++;
            }
            return Reply.ok("user", userJson(me, r.userId, r.base));
        }
        if (r.is("GET", "api", "v1", "me", "creations")) {
            return creationList(creationsOf(r.userId), r);
        }
        return null;
    }

    private Reply users(Request r) {
        User u = users.get(Request.toInt(r.seg(3), 0));
        if (r.segments.size() == 4 && r.is("GET", "api", "v1", "users", "*")) {
            return u == null ? Reply.notFound("user " + r.seg(3)) : Reply.ok("user", userJson(u, r.userId, r.base));
        }
        if (r.segments.size() != 5) {
            return null;
        }
        String action = r.seg(4);
        if (r.method.equals("POST") && (action.equals("follow") || action.equals("unfollow"))) {
            if (r.userId == 0) {
                return Reply.unauthorized();
            }
            if (u == null) {
                return Reply.notFound("user " + r.seg(3));
            }
            if (u.id == r.userId) {
                return Reply.badRequest("You can't follow yourself");
            }
            Link existing = find(follows, r.userId, u.id);
            if (action.equals("follow") && existing == null) {
                follows.add(link(r.userId, u.id, System.currentTimeMillis()));
            } else if (action.equals("unfollow") && existing != null) {
                follows.remove(existing);
            }
            return Reply.ok("user", userJson(u, r.userId, r.base));
        }
        if (!r.is("GET", "api", "v1", "users", "*", action)) {
            return null;
        }
        if (u == null) {
            return Reply.notFound("user " + r.seg(3));
        }
        switch (action) {
            case "creations":
                return creationList(creationsOf(u.id), r);
            case "followers":
            case "following":
                JsonArray list = new JsonArray();
                for (Link f : follows) {
                    if (action.equals("followers") && f.targetId == u.id) {
                        list.add(userJson(users.get(f.userId), r.userId, r.base));
                    } else if (action.equals("following") && f.userId == u.id) {
                        list.add(userJson(users.get(f.targetId), r.userId, r.base));
                    }
                }
                return Reply.ok("users", list);
            default:
                return null;
        }
    }

    /**
     * A user as CommunityAuth.User reads it; "following" is whether viewer follows the user, and
     * the credits are only told to the user.
     */
    JsonObject userJson(User u, int viewer, String base) {
        JsonObject o = new JsonObject();
        o.addProperty("id", u.id);
        o.addProperty("name", u.name);
        o.addProperty("username", u.username);
        o.addProperty("description", u.description);
        o.addProperty("avatar", u.avatar != null || u.seedAvatar ? base + "/images/profiles/" + u.id + ".png" : "");
        o.addProperty("avatar_version", Integer.toString(u.avatarVersion));
        o.addProperty("status", u.status);
        o.addProperty("server_url", base);
        o.addProperty("following", viewer != 0 && find(follows, viewer, u.id) != null);
        int followers = 0;
        int following = 0;
        for (Link f : follows) {
            followers += f.targetId == u.id ? 1 : 0;
            following += f.userId == u.id ? 1 : 0;
        }
        o.addProperty("followers_count", followers);
        o.addProperty("following_count", following);
        o.addProperty("creations_count", creationsOf(u.id).size());
        if (viewer == u.id) {
            o.addProperty("credits", u.credits);
        }
        return o;
    }

    private static Link find(List<Link> links, int userId, int targetId) {
        for (Link l : links) {
            if (l.userId == userId && l.targetId == targetId) {
                return l;
            }
        }
        return null;
    }

    private User userOf(Creation c) {
        return users.get(c.userId);
    }

    ///////////////////////////// Creations /////////////////////////////

    private List<Creation> creationsOf(int userId) {
        List<Creation> list = new ArrayList<>();
        for (Creation c : creations.values()) {
            if (c.userId == userId) {
                list.add(c);
            }
        }
        list.sort(Comparator.comparingLong(c -> -c.createdAt));
        return list;
    }

    private Reply creationList(List<Creation> list, Request r) {
        JsonArray array = new JsonArray();
        for (Creation c : LocalServer.page(list, r.page(), server.pageSize())) {
            array.add(creationJson(c, r.userId, r.base));
        }
        return Reply.ok("creations", array);
    }

    private Reply creations(Request r) {
        if (r.is("POST", "api", "v1", "creations")) {
            return newCreation(r);
        }
        if (r.is("GET", "api", "v1", "creations", "search", "*")) {
            return creationList(search(r.words(4)), r);
        }
        Creation c = creations.get(Request.toInt(r.seg(3), 0));
        if (r.segments.size() < 4 || r.segments.size() > 5) {
            return null;
        }
        if (c == null) {
            return Reply.notFound("creation " + r.seg(3));
        }
        if (r.is("GET", "api", "v1", "creations", "*")) {
            return Reply.ok("creation", creationJson(c, r.userId, r.base));
        }
        String action = r.seg(4);
        if (r.method.equals("GET")) {
            switch (action) {
                case "likes":
                    JsonArray list = new JsonArray();
                    for (Link l : likes) {
                        if (l.targetId == c.id) {
                            list.add(userJson(users.get(l.userId), r.userId, r.base));
                        }
                    }
                    return Reply.ok("users", list);
                case "refilters":
                    return creationList(refiltersOf(c.id), r);
                case "comments":
                    JsonArray page = new JsonArray();
                    for (Comment m : LocalServer.page(commentsOf(c.id), r.page(), server.pageSize())) {
                        page.add(commentJson(m, r.base));
                    }
                    return Reply.ok("comments", page);
                default:
                    return null;
            }
        }
        if (action.equals("flag")) {
            server.devices.report("creation", c.id);
            return Reply.ok();
        }
        if (r.userId == 0) {
            return Reply.unauthorized();
        }
        switch (action) {
            case "like":
            case "unlike": {
                Link existing = find(likes, r.userId, c.id);
                if (action.equals("like") && existing == null) {
                    likes.add(link(r.userId, c.id, System.currentTimeMillis()));
                } else if (action.equals("unlike") && existing != null) {
                    likes.remove(existing);
                }
                return Reply.ok("creation", creationJson(c, r.userId, r.base));
            }
            case "comments": {
                String text = r.param("text", "").trim();
                if (text.isEmpty()) {
                    return Reply.badRequest("text missing");
                }
                Comment m = new Comment();
                m.id = nextId++;
                m.creationId = c.id;
                m.userId = r.userId;
                m.text = text;
                m.createdAt = System.currentTimeMillis();
                m.updatedAt = m.createdAt;
                comments.put(m.id, m);
                return Reply.ok("comment", commentJson(m, r.base));
            }
            case "update":
            case "delete":
                if (c.userId != r.userId) {
                    return Reply.forbidden("Only the author may change a creation");
                }
                if (action.equals("delete")) {
                    creations.remove(c.id);
                    comments.values().removeIf(m -> m.creationId == c.id);
                    likes.removeIf(l -> l.targetId == c.id);
                    return Reply.ok();
                }
                if (r.param("creation[title]") != null) {
                    c.title = r.param("creation[title]").trim();
                }
                if (r.param("creation[allow_refilter]") != null) {
                    c.allowRefilter = Boolean.parseBoolean(r.param("creation[allow_refilter]"));
                }
                c.updatedAt = System.currentTimeMillis();
                return Reply.ok("creation", creationJson(c, r.userId, r.base));
            default:
                return null;
        }
    }

    /**
     * A new creation of the signed-in user: the result picture as the file part "image" (or a URL
     * in creation[image_url]), the original photo as "file" (or creation[original_url]).
     */
    private Reply newCreation(Request r) {
        if (r.userId == 0) {
            return Reply.unauthorized();
        }
        Creation c = new Creation();
        Request.Upload image = r.files.get("image");
        if (image != null) {
            if (Images.decode(image.bytes) == null) {
                return Reply.badRequest("image is not a picture");
            }
            c.image = image.bytes;
            int dot = image.fileName.lastIndexOf('.');
            c.format = dot >= 0 ? image.fileName.substring(dot + 1).toLowerCase(Locale.ROOT) : "jpg";
        } else if (r.param("creation[image_url]") != null) {
            c.imageUrl = r.param("creation[image_url]");
        } else {
            return Reply.badRequest("image missing");
        }
        Request.Upload original = r.files.get("file");
        if (original != null && Images.decode(original.bytes) != null) {
            c.original = original.bytes;
        } else {
            c.originalUrl = r.param("creation[original_url]");
        }
        c.id = nextId++;
        c.userId = r.userId;
        c.title = r.param("creation[title]", "").trim();
        c.app = r.param("creation[app]", Catalogue.APP);
        c.effid = r.intParam("creation[effid]", 0);
        c.effectName = r.param("creation[effect_name]", "");
        c.parentId = r.intParam("creation[parent_id]", 0);
        Creation parent = creations.get(c.parentId);
        if (c.parentId != 0 && (parent == null || !parent.allowRefilter)) {
            return Reply.badRequest("The creation can't be refiltered");
        }
        c.createdAt = System.currentTimeMillis();
        c.updatedAt = c.createdAt;
        creations.put(c.id, c);
        return Reply.ok("creation", creationJson(c, r.userId, r.base));
    }

    private List<Creation> refiltersOf(int id) {
        List<Creation> list = new ArrayList<>();
        for (Creation c : creations.values()) {
            if (c.parentId == id) {
                list.add(c);
            }
        }
        list.sort(Comparator.comparingLong(c -> -c.createdAt));
        return list;
    }

    /**
     * Creations whose title, hashtag (the effect's name without spaces), effect or author matches
     * query (a leading # or @ is dropped), newest first.
     */
    private List<Creation> search(String query) {
        String q = query.trim().toLowerCase(Locale.ROOT).replaceFirst("^[#@]", "");
        List<Creation> list = new ArrayList<>();
        if (q.isEmpty()) {
            return list;
        }
        for (Creation c : creations.values()) {
            User u = userOf(c);
            String text = (c.title + " " + c.effectName + " " + c.effectName.replaceAll("\\s+", "") + " "
                    + (u != null ? u.username + " " + u.name : "")).toLowerCase(Locale.ROOT);
            if (text.contains(q)) {
                list.add(c);
            }
        }
        list.sort(Comparator.comparingLong(c -> -c.createdAt));
        return list;
    }

    private int countLikes(int creationId) {
        int n = 0;
        for (Link l : likes) {
            n += l.targetId == creationId ? 1 : 0;
        }
        return n;
    }

    private List<Comment> commentsOf(int creationId) {
        List<Comment> list = new ArrayList<>();
        for (Comment m : comments.values()) {
            if (m.creationId == creationId) {
                list.add(m);
            }
        }
        list.sort(Comparator.comparingLong((Comment m) -> m.createdAt).thenComparingInt(m -> m.id));
        return list;
    }

    private static String imageUrl(Creation c, String kind, String base) {
        if (c.image == null && c.colour == null && c.imageUrl != null) {
            return c.imageUrl;
        }
        return base + "/images/creations/" + c.id + "/" + kind + ".jpg";
    }

    /** A creation as CommunityAuth.CommunityItemParser reads it, for viewer. */
    private JsonObject creationJson(Creation c, int viewer, String base) {
        JsonObject o = new JsonObject();
        o.addProperty("id", c.id);
        o.addProperty("effid", c.effid);
        o.addProperty("title", LocalServer.escape(c.title));
        o.addProperty("description", "");
        o.addProperty("parent_id", c.parentId);
        o.addProperty("user_id", c.userId);
        User author = userOf(c);
        if (author != null) {
            o.add("user", userJson(author, viewer, base));
        }
        String originalUrl = c.original != null ? base + "/images/creations/" + c.id + "/original.jpg"
                : c.originalUrl != null ? c.originalUrl : imageUrl(c, "full", base);
        o.addProperty("original_url", originalUrl);
        JsonObject images = new JsonObject();
        for (String kind : new String[]{"thumb", "large", "full", "original_thumb"}) {
            JsonObject url = new JsonObject();
            url.addProperty("url", kind.equals("original_thumb") && c.original == null && c.originalUrl != null
                    ? c.originalUrl : imageUrl(c, kind, base));
            images.add(kind, url);
        }
        JsonArray refilters = new JsonArray();
        List<Creation> children = refiltersOf(c.id);
        for (Creation child : children.subList(0, Math.min(LATEST, children.size()))) {
            JsonObject url = new JsonObject();
            url.addProperty("url", imageUrl(child, "thumb", base));
            refilters.add(url);
        }
        images.add("refilters", refilters);
        o.add("images", images);
        o.addProperty("refilters_count", children.size());
        JsonArray likedBy = new JsonArray();
        int likeCount = 0;
        boolean hasLiked = false;
        for (int i = likes.size() - 1; i >= 0; i--) {
            Link l = likes.get(i);
            if (l.targetId == c.id) {
                likeCount++;
                hasLiked |= l.userId == viewer;
                if (likedBy.size() < LATEST) {
                    likedBy.add(userJson(users.get(l.userId), viewer, base));
                }
            }
        }
        o.addProperty("has_liked", hasLiked);
        o.addProperty("likes_count", likeCount);
        o.add("liked_by", likedBy);
        List<Comment> all = commentsOf(c.id);
        JsonArray latest = new JsonArray();
        for (Comment m : all.subList(Math.max(0, all.size() - LATEST), all.size())) {
            latest.add(commentJson(m, base));
        }
        o.add("comments", latest);
        o.addProperty("comments_count", all.size());
        o.addProperty("link", base + "/creations/" + c.id);
        o.addProperty("app", c.app);
        o.addProperty("hashtag", c.effectName);
        o.addProperty("effect_name", c.effectName);
        o.addProperty("allow_refilter", c.allowRefilter);
        o.addProperty("format", c.format);
        o.addProperty("created_at", LocalServer.iso(c.createdAt));
        o.addProperty("updated_at", LocalServer.iso(c.updatedAt));
        return o;
    }

    ///////////////////////////// Comments /////////////////////////////

    private JsonObject commentJson(Comment m, String base) {
        JsonObject o = new JsonObject();
        o.addProperty("id", m.id);
        o.addProperty("text", LocalServer.escape(m.text));
        o.addProperty("creation_id", m.creationId);
        o.addProperty("user_id", m.userId);
        o.addProperty("created_at", LocalServer.iso(m.createdAt));
        o.addProperty("updated_at", LocalServer.iso(m.updatedAt));
        User u = users.get(m.userId);
        if (u != null) {
            o.add("user", userJson(u, 0, base));
        }
        return o;
    }

    private Reply comments(Request r) {
        if (r.segments.size() != 5 || !r.method.equals("POST")) {
            return null;
        }
        Comment m = comments.get(Request.toInt(r.seg(3), 0));
        String action = r.seg(4);
        if (!action.equals("flag") && !action.equals("update") && !action.equals("delete")) {
            return null;
        }
        if (m == null) {
            return Reply.notFound("comment " + r.seg(3));
        }
        if (action.equals("flag")) {
            server.devices.report("comment", m.id);
            return Reply.ok();
        }
        if (r.userId == 0) {
            return Reply.unauthorized();
        }
        Creation c = creations.get(m.creationId);
        if (action.equals("update")) {
            if (m.userId != r.userId) {
                return Reply.forbidden("Only the author may edit a comment");
            }
            String text = r.param("text", "").trim();
            if (text.isEmpty()) {
                return Reply.badRequest("text missing");
            }
            m.text = text;
            m.updatedAt = System.currentTimeMillis();
            return Reply.ok("comment", commentJson(m, r.base));
        }
        if (m.userId != r.userId && (c == null || c.userId != r.userId)) {
            return Reply.forbidden("Only the author or the creation's author may delete a comment");
        }
        comments.remove(m.id);
        return Reply.ok();
    }

    ///////////////////////////// Activities /////////////////////////////

    /**
     * What others did to the signed-in user, newest first: likes of and comments on their
     * creations, follows of them and (with_refilter=true) refilters of their creations.
     */
    private Reply activities(Request r) {
        if (r.userId == 0) {
            return Reply.unauthorized();
        }
        int me = r.userId;
        List<JsonObject> list = new ArrayList<>();
        List<Long> times = new ArrayList<>();
        for (Link l : likes) {
            Creation c = creations.get(l.targetId);
            if (c != null && c.userId == me && l.userId != me) {
                JsonObject like = new JsonObject();
                like.addProperty("id", l.id);
                like.addProperty("user_id", l.userId);
                like.addProperty("creation_id", c.id);
                like.addProperty("created_at", LocalServer.iso(l.time));
                addActivity(list, times, l.userId, me, c.id, "Like", like, l.time, r.base);
            }
        }
        for (Comment m : comments.values()) {
            Creation c = creations.get(m.creationId);
            if (c != null && c.userId == me && m.userId != me) {
                addActivity(list, times, m.userId, me, c.id, "Comment", commentJson(m, r.base), m.createdAt, r.base);
            }
        }
        for (Link f : follows) {
            if (f.targetId == me) {
                JsonObject follower = new JsonObject();
                follower.addProperty("id", f.id);
                follower.addProperty("follower_id", f.userId);
                follower.addProperty("user_id", me);
                follower.addProperty("created_at", LocalServer.iso(f.time));
                addActivity(list, times, f.userId, me, me, "Follower", follower, f.time, r.base);
            }
        }
        if ("true".equals(r.param("with_refilter"))) {
            for (Creation c : creations.values()) {
                Creation parent = creations.get(c.parentId);
                if (parent != null && parent.userId == me && c.userId != me) {
                    addActivity(list, times, c.userId, me, parent.id, "Creation", creationJson(c, me, r.base), c.createdAt, r.base);
                }
            }
        }
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < list.size(); i++) {
            order.add(i);
        }
        order.sort(Comparator.comparingLong(i -> -times.get(i)));
        JsonArray array = new JsonArray();
        for (int i : LocalServer.page(order, r.page(), server.pageSize())) {
            array.add(list.get(i));
        }
        return Reply.ok("activities", array);
    }

    private void addActivity(List<JsonObject> list, List<Long> times, int ownerId, int recipientOwnerId, int recipientId,
                             String type, JsonObject trackable, long time, String base) {
        JsonObject o = new JsonObject();
        o.addProperty("owner_id", ownerId);
        o.addProperty("owner_type", "User");
        o.add("owner", userJson(users.get(ownerId), recipientOwnerId, base));
        o.addProperty("recipient_owner_id", recipientOwnerId);
        o.addProperty("recipient_id", recipientId);
        o.addProperty("trackable_type", type);
        o.add("trackable", trackable);
        o.addProperty("created_at", LocalServer.iso(time));
        list.add(o);
        times.add(time);
    }

    ///////////////////////////// Pictures /////////////////////////////

    /**
     * /images/profiles/<id>.png (the uploaded avatar, else the user's colour) and
     * /images/creations/<id>/<thumb|large|full|original|original_thumb>.jpg.
     */
    private Reply images(Request r) {
        if (r.is("GET", "images", "profiles", "*")) {
            User u = users.get(Request.toInt(r.seg(2).replaceAll("\\.png$", ""), 0));
            if (u == null) {
                return Reply.notFound("profile picture " + r.seg(2));
            }
            byte[] png = u.avatar != null ? Images.scaled(u.avatar, 200, true, "png")
                    : Images.solid(200, 200, Images.colour(u.colour, u.username), "png");
            return Reply.bytes("image/png", png);
        }
        if (r.is("GET", "images", "creations", "*", "*")) {
            Creation c = creations.get(Request.toInt(r.seg(2), 0));
            String kind = r.seg(3).replaceAll("\\.jpg$", "");
            if (c == null || (c.image == null && c.colour == null)) {
                return Reply.notFound("creation picture");
            }
            boolean original = kind.startsWith("original");
            byte[] source = original && c.original != null ? c.original : c.image;
            int side;
            switch (kind) {
                case "thumb":
                case "original_thumb":
                    side = 240;
                    break;
                case "large":
                    side = 720;
                    break;
                case "full":
                case "original":
                    side = 4096;
                    break;
                default:
                    return Reply.notFound("creation picture " + kind);
            }
            byte[] jpg = source != null ? Images.scaled(source, side, side == 240, "jpg")
                    : Images.solid(Math.min(side, 720), Math.min(side, 720), original ? Images.darker(Images.colour(c.colour, "")) : Images.colour(c.colour, ""), "jpg");
            return Reply.bytes("image/jpeg", jpg);
        }
        return null;
    }
}
