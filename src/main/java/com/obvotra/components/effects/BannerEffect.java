/*
 * Builds a BannerEffect from one JSON entry. fromJson checks the effect id, copies the text
 * fields, and decides the lock state from the owning app and the tag. It then picks a thumbnail
 * URL through AppIconResolver, either by sizing the given "location" or, when that is empty, from
 * the app's previews folder and the effect id. Entries with a missing, non-numeric or zero id
 * yield null instead of an object.
 */
package com.obvotra.components.effects;

import android.content.Context;

import com.obvotra.components.utils.AppIconResolver;
import com.obvotra.components.utils.AppUtils;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class BannerEffect extends BaseEffect {

    public String category;

    public String audioId;

    public String trCategory;


    public BannerEffect(int appicon_res, int effid, String title, String description, String thumbnail_url,
            boolean locked, boolean corner_news, String category, String trcategory, String audio_id) {
        super(appicon_res, effid, title, description, thumbnail_url, locked, corner_news);
        this.category = category;
        this.trCategory = trcategory;
        this.audioId = audio_id;
    }

    /**
     * thumb_size is used only when "location" is present, and computer set to true unlocks entries
     * of the banner app itself.
     */
    public static BannerEffect fromJson(Context context, JSONObject json, boolean computer, final int thumb_size) {

        String name, category, trcategory, audio_id;
        int effid, appicon_res = 0;
        boolean locked = true;

        try {
            // optString gives "" for a missing key, which parseInt rejects, so absent, non-numeric
            // and zero ids all return null.
            effid = Integer.parseInt(json.optString("effid"));
            if (effid == 0)
                return null;
        } catch (NumberFormatException e) {
            return null;
        }

        name = json.optString("title");
        category = json.optString("category");
        trcategory = json.optString("trcategory");

        audio_id = json.optString("audio_id");

        String app_name = "superbanner";
        try {
            // getString throws when "app" is absent, so the catch restores the default and the
            // entry counts as a banner-app entry.
            app_name = json.getString("app");
        } catch (JSONException e) {
            app_name = "superbanner";
        }

        if (app_name.equals("superbanner")) {
            if (computer)
                locked = false;
            else {
                // Lowercasing with Locale.US makes the match case-insensitive, so a tag such as
                // "Free-Trial" unlocks the entry.
                String tag = json.optString("tag").toLowerCase(Locale.US);
                if (tag.contains("free"))
                    locked = false;
            }
        } else {
            // Entries from other apps are never locked; if the icon lookup throws, the trace is
            // printed and appicon_res stays 0.
            locked = false;
            appicon_res = 0;
            try {
                appicon_res = AppIconResolver.getAppIconRes(app_name);
            } catch (Exception e) {
                AppUtils.printStackTrace(e);
            }
        }

        String folder_previews = "";
        String thumbnail_url = json.optString("location");
        if(!thumbnail_url.equals("")){
            // The lock state only decides the suffix argument, "_locked" or empty, given to the
            // resolver.
            if (locked)
                thumbnail_url = AppIconResolver.getSizedThumbnailUrl(thumbnail_url, thumb_size, "_locked");
            else
                thumbnail_url = AppIconResolver.getSizedThumbnailUrl(thumbnail_url, thumb_size, "");
        }
        else{
            try {
                // A failed folder lookup is logged and leaves folder_previews empty, and the URL
                // is still built from it.
                folder_previews = AppIconResolver.getPreviewsFolder(context, app_name);
            } catch (Exception e) {
                AppUtils.printStackTrace(e);
            }
            if (locked) {
                thumbnail_url = AppIconResolver.getPreviewThumbnailUrl(app_name, folder_previews, Integer.toString(effid), "_locked");
            }
            else {
                thumbnail_url = AppIconResolver.getPreviewThumbnailUrl(app_name, folder_previews, Integer.toString(effid), "");
            }
        }

        // The description is always empty and corner news is off; cornerNews can later be changed
        // through setCornerNews.
        return new BannerEffect(appicon_res, effid, name, "", thumbnail_url, locked, false, category, trcategory, audio_id);
    }

}
