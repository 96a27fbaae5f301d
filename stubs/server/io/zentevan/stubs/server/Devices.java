/*
 * Part of the stand-in for the app's backend (see LocalServer): notification registration
 * (NotificationRegistration: /devices/create_mobile/1 answers "ok:<aid>", /devices/is_registered
 * confirms), the link of a registered device to a community user (/api/v1/devices/add|remove
 * with notif_id = aid), and the counters of analytics posts, reports and store visits.
 */
package io.zentevan.stubs.server;

import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

final class Devices implements LocalServer.Handler {

    private static final class Registration {
        final int aid;
        final String deviceToken;
        final String appId;
        String regId;
        int userId;

        Registration(int aid, String deviceToken, String appId) {
            this.aid = aid;
            this.deviceToken = deviceToken;
            this.appId = appId;
        }
    }

    private final Map<Integer, Registration> registrations = new LinkedHashMap<>();
    private final Map<Integer, Integer> analytics = new HashMap<>();
    private final Map<String, Integer> counters = new HashMap<>();

    @Override
    public synchronized Reply handle(Request r) {
        if (r.is("GET", "devices", "create_mobile", "*")) {
            return register(r);
        }
        if (r.is("GET", "devices", "is_registered", "*", "*")) {
            JsonObject o = new JsonObject();
            o.addProperty("found", find(r.seg(2), r.seg(3)) != null);
            return Reply.json(o);
        }
        if (r.is("POST", "api", "v1", "devices", "add") || r.is("POST", "api", "v1", "devices", "remove")) {
            if (r.userId == 0) {
                return Reply.unauthorized();
            }
            Registration reg = registrations.get(Request.toInt(r.param("notif_id"), 0));
            if (reg == null) {
                return Reply.notFound("device " + r.param("notif_id"));
            }
            boolean add = r.seg(3).equals("add");
            if (add) {
                reg.userId = r.userId;
            } else if (reg.userId == r.userId) {
                reg.userId = 0;
            }
            return Reply.ok();
        }
        if (r.is("POST", "api", "v1", "analytics", "effects")) {
            int effid = r.intParam("effid", 0);
            if (effid == 0) {
                return Reply.badRequest("effid missing");
            }
            int count = analytics.merge(effid, 1, Integer::sum);
            JsonObject o = new JsonObject();
            o.addProperty("success", true);
            o.addProperty("count", count);
            return Reply.json(o);
        }
        if (r.is("GET", "stats")) {
            counters.merge("stats:" + r.param("from_app", "") + ">" + r.param("to_app", ""), 1, Integer::sum);
            return Reply.ok();
        }
        return null;
    }

    /**
     * A device of app_id, known by device_token, registers its reg_id: the same device keeps its
     * aid and takes the new reg_id (the old one is no longer registered).
     */
    private Reply register(Request r) {
        String deviceToken = r.param("device_token", "");
        String regId = r.param("reg_id", "");
        String appId = r.param("app_id", "");
        if (deviceToken.isEmpty() || regId.isEmpty() || regId.equals("null")) {
            return Reply.text(200, "error: device_token and reg_id are needed");
        }
        Registration reg = null;
        for (Registration candidate : registrations.values()) {
            if (candidate.deviceToken.equals(deviceToken) && candidate.appId.equals(appId)) {
                reg = candidate;
            }
        }
        if (reg == null) {
            reg = new Registration(registrations.size() + 1, deviceToken, appId);
            registrations.put(reg.aid, reg);
        }
        reg.regId = regId;
        return Reply.text(200, "ok:" + reg.aid);
    }

    private Registration find(String regId, String deviceToken) {
        for (Registration reg : registrations.values()) {
            if (regId.equals(reg.regId) && reg.deviceToken.equals(deviceToken)) {
                return reg;
            }
        }
        return null;
    }

    synchronized void report(String kind, int id) {
        counters.merge(kind + ":" + id, 1, Integer::sum);
    }

    synchronized int reportCount(String kind, int id) {
        return counters.getOrDefault(kind + ":" + id, 0);
    }
}
