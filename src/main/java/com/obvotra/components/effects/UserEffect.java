/*
 * Parses a user-made effect entry from JSON into a UserEffect. Its extra fields are all strings
 * taken as given: the tt and user locations, category, likes, user name and id, uses, audio id and
 * eight coordinates. fromJson returns null for a missing, non-numeric or zero id, and also when
 * askTT is set but "ttlocation" is empty. The lock state and thumbnail follow the same scheme as
 * BannerEffect, with "photomontager" as the default app.
 */
package com.obvotra.components.effects;

import android.content.Context;

import com.obvotra.components.utils.AppIconResolver;
import com.obvotra.components.utils.AppUtils;

import java.util.Locale;

import org.json.JSONObject;

public class UserEffect extends BaseEffect {
    public String ttLocation;
    public String userLocation;
    public String category;
    public String likes;
    public String user;
    public String userId;
    public String uses;
    /**
     * The init and final coordinates are null when the entry has no "coords" object, and empty
     * strings for keys missing from a present one.
     */
    public String initX0;
    public String initX1;
    public String initY0;
    public String initY1;
    public String finalX0;
    public String finalX1;
    public String finalY0;
    public String finalY1;
    public String audioId;

    public UserEffect(int appicon_res, int effid, String title, String description, String thumbnail_url,
            boolean locked, boolean corner_news, String ttLocation, String userLocation,
            String category, String likes, String user, String user_id, String uses, String audio_id, String initX0,
            String initX1, String initY0, String initY1, String finalX0, String finalX1, String finalY0, String finalY1) {
        super(appicon_res, effid, title, description, thumbnail_url, locked, corner_news);

        this.ttLocation = ttLocation;
        this.userLocation = userLocation;
        this.category = category;
        this.likes = likes;
        this.user = user;
        this.userId = user_id;
        this.uses = uses;
        this.audioId = audio_id;
        this.initX0 = initX0;
        this.initX1 = initX1;
        this.initY0 = initY0;
        this.initY1 = initY1;
        this.finalX0 = finalX0;
        this.finalX1 = finalX1;
        this.finalY0 = finalY0;
        this.finalY1 = finalY1;
    }

    public static UserEffect fromJson(Context context, JSONObject json, boolean askTT, boolean computer, final int thumb_size) {

        String name, user, user_id, category, uses, likes, audio_id, thumbnail_url, tt_url, user_url, initX0, initX1, initY0, initY1, finX0, finX1, finY0, finY1;
        int effid, appicon_res = 0;
        boolean locked = true;

        UserEffect effect = null;

        String folder_previews = "";

        try {
            effid = Integer.parseInt(json.optString("effid"));
            if (effid == 0)
                return null;
        } catch (NumberFormatException e) {
            return null;
        }

        tt_url = json.optString("ttlocation");
        // With askTT true, entries lacking a "ttlocation" are dropped before any other field is
        // read.
        if (tt_url.equals("") && askTT)
            return null;

        user_url = json.optString("ulocation");
        name = json.optString("title");
        uses = json.optString("uses");
        user = json.optString("user");
        user_id = json.optString("user_id");
        likes = json.optString("likes");
        category = json.optString("category");
        audio_id = json.optString("audio_id");

        JSONObject coords = json.optJSONObject("coords");

        // Coordinates are copied as text without parsing, so values such as "0.25" pass through
        // unchanged.
        if (coords != null) {
            initX0 = coords.optString("ix0");
            initX1 = coords.optString("ix1");

            initY0 = coords.optString("iy0");
            initY1 = coords.optString("iy1");

            finX0 = coords.optString("fx0");
            finX1 = coords.optString("fx1");

            finY0 = coords.optString("fy0");
            finY1 = coords.optString("fy1");
        } else {
            initX0 = null;
            initX1 = null;

            initY0 = null;
            initY1 = null;

            finX0 = null;
            finX1 = null;

            finY0 = null;
            finY1 = null;
        }

        String app_name = json.optString("app");
        // An empty or absent "app" falls back to "photomontager", whose entries stay locked unless
        // computer is set or the tag contains "free".
        if (app_name == null || app_name.equals(""))
            app_name = "photomontager";

        if (app_name.equals("photomontager")) {
            if (computer)
                locked = false;
            else {
                String tag = json.optString("tag").toLowerCase(Locale.US);
                if (tag.contains("free"))
                    locked = false;
            }
        } else {
            // Entries from other apps are unlocked, and a failing icon lookup leaves appicon_res
            // at 0.
            locked = false;
            appicon_res = 0;
            try {
                appicon_res = AppIconResolver.getAppIconRes(app_name);
            } catch (Exception e) {
                AppUtils.printStackTrace(e);
            }
        }

        thumbnail_url = json.optString("location");
        // A non-empty "location" is resized to thumb_size. Otherwise the URL comes from the
        // previews folder and the effect id, and the folder is empty if its lookup throws.
        if (!thumbnail_url.equals("")) {
            if (locked)
                thumbnail_url = AppIconResolver.getSizedThumbnailUrl(thumbnail_url, thumb_size, "_locked");
            else
                thumbnail_url = AppIconResolver.getSizedThumbnailUrl(thumbnail_url, thumb_size, "");
        } else {
            try {
                folder_previews = AppIconResolver.getPreviewsFolder(context, app_name);
            } catch (Exception e) {
                AppUtils.printStackTrace(e);
            }

            if (locked) {
                thumbnail_url = AppIconResolver.getPreviewThumbnailUrl(app_name, folder_previews, Integer.toString(effid), "_locked");
            } else {
                thumbnail_url = AppIconResolver.getPreviewThumbnailUrl(app_name, folder_previews, Integer.toString(effid), "");
            }
        }

        // The description is always empty and corner news is false.
        effect = new UserEffect(appicon_res, effid, name, "", thumbnail_url, locked, false, tt_url, user_url, category, likes, user, user_id, uses, audio_id,
                initX0, initX1, initY0, initY1, finX0, finX1, finY0, finY1);

        return effect;

    }


}
