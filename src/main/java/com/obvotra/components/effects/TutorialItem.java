/*
 * Turns one JSON tutorial entry into an always-unlocked effect item: a non-zero numeric "id" is
 * required, the "message" becomes the item text and "background_url" is used directly as its
 * image.
 */
package com.obvotra.components.effects;

import com.obvotra.components.utils.AppUtils;

import org.json.JSONObject;

/**
 * Contains information about a tutorial object
 */

public class TutorialItem extends BaseEffect {

    public String followUrl;
    public String createdAt;

    public TutorialItem(int appicon_res, int effid, String name, String txt, String image,
                        boolean locked, boolean corner_news,
                        String follow_url, String created_at) {
        super(appicon_res, effid, name, txt, image, locked, corner_news);
        this.followUrl = follow_url;
        this.createdAt = created_at;
    }

    /**
     * Create new tutorial item from a json object
     *
     * @param json Json object to parse
     *
     * @return The parsed tutorial object, or null if the id is missing or invalid
     */
    public static TutorialItem fromJson(JSONObject json) {
        int effid;
        int appicon_res = 0;
        TutorialItem h = null;
        String name;
        String thumb = "", description, follow_url, created_at;

        boolean locked = false;

        try {
            // optString gives "" for a missing id, which fails to parse, so a missing, non-numeric
            // or zero id is logged and returns null.
            effid = Integer.parseInt(json.optString("id"));
            if (effid == 0) {
                AppUtils.logError("Tutorial", "Effid " + effid);
                return h;
            }
        } catch (NumberFormatException e) {
            AppUtils.logErrorWithThrowable("Tutorial", "Effid parsing error", e);
            return h;
        }

        name = json.optString("title");
        description = json.optString("message");
        follow_url = json.optString("follow_url");
        created_at = json.optString("created_at");
        thumb = json.optString("background_url");

        AppUtils.logInfo("Tutorial", "json parser effid: " + effid
            + " name " + name + " thumb: " + thumb);

        // Tutorials carry no app icon and no corner badge.
        h = new TutorialItem(appicon_res, effid, name, description, thumb, locked, false,
            follow_url, created_at);

        return h;
    }
}
